/*
 * Holds the body of a copy request: the source and destination page ids, an expected page total,
 * the ids the user deselected, and the nested ContentOptions and TitleOptions. Jackson builds it
 * through the annotated constructor and ignores unknown properties. Setters allow changes after
 * construction.
 */
package com.selravik.confluence.plugins.tree.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Request {
    /**
     * The ids and the total are boxed types, so each one is null rather than zero when its
     * property is absent from the JSON.
     */
    private Long originalPageId;
    private Long destinationPageId;
    private Integer totalPages;
    /**
     * Null when not sent; the set passed in is stored as given.
     */
    private Set<Long> deselectedPageIds;
    private ContentOptions contentOptions;
    private TitleOptions titleOptions;

    public Request() {
    }

    /**
     * The constructor takes its parameters in a different order from the fields: titleOptions
     * comes before contentOptions, and deselectedPageIds comes last. Code that builds a Request
     * directly must follow this order.
     */
    @JsonCreator
    public Request(@JsonProperty("originalPageId") Long originalPageId,
                   @JsonProperty("destinationPageId") Long destinationPageId,
                   @JsonProperty("totalPages") Integer totalPages,
                   @JsonProperty("titleOptions") TitleOptions titleOptions,
                   @JsonProperty("contentOptions") ContentOptions contentOptions,
                   @JsonProperty("deselectedPageIds") Set<Long> deselectedPageIds) {
        this.originalPageId = originalPageId;
        this.destinationPageId = destinationPageId;
        this.deselectedPageIds = deselectedPageIds;
        this.contentOptions = contentOptions;
        this.titleOptions = titleOptions;
        this.totalPages = totalPages;
    }

    public TitleOptions getTitleOptions() {
        return titleOptions;
    }

    public void setTitleOptions(TitleOptions titleOptions) {
        this.titleOptions = titleOptions;
    }

    public ContentOptions getContentOptions() {
        return contentOptions;
    }

    public void setContentOptions(ContentOptions contentOptions) {
        this.contentOptions = contentOptions;
    }

    public Long getOriginalPageId() {
        return originalPageId;
    }

    public void setOriginalPageId(Long originalPageId) {
        this.originalPageId = originalPageId;
    }

    public Long getDestinationPageId() {
        return destinationPageId;
    }

    public void setDestinationPageId(Long destinationPageId) {
        this.destinationPageId = destinationPageId;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(Integer totalPages) {
        this.totalPages = totalPages;
    }

    public Set<Long> getDeselectedPageIds() {
        return deselectedPageIds;
    }

    public void setDeselectedPageIds(Set<Long> deselectedPageIds) {
        this.deselectedPageIds = deselectedPageIds;
    }
}
