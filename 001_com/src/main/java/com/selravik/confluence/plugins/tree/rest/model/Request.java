/*
 * Top-level JSON body for a page-tree copy. Jackson builds it through the annotated constructor,
 * nesting a TitleOptions and a ContentOptions object, and callers then read the ids, the page
 * count and the exclusion set through getters. Unknown keys are ignored.
 */
package com.selravik.confluence.plugins.tree.rest.model;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Bundles all user-chosen options for copying a page tree.
 * 
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class Request
{
    /**
     * Boxed so that an absent "originalPageId" arrives as null instead of zero; the same applies
     * to destinationPageId and totalPages.
     */
    private final Long originalPageId;
    
    private final Long destinationPageId;
    
    private final Integer totalPages;
    
    /**
     * Ids of pages in the tree that are excluded from the copy; null when the JSON omits the key,
     * so callers cannot assume an empty set.
     */
    private final Set<Long> deselectedPageIds;
    
    private final ContentOptions contentOptions;
    
    private final TitleOptions titleOptions;
    
    /**
     * Parameters are matched by property name, which is why their order can differ from the field
     * assignments below.
     */
    @JsonCreator
    public Request(
    		@JsonProperty("originalPageId") Long originalPageId,
    		@JsonProperty("destinationPageId") Long destinationPageId,
    		@JsonProperty("totalPages") Integer totalPages,
    		@JsonProperty("titleOptions") TitleOptions titleOptions,
    		@JsonProperty("contentOptions") ContentOptions contentOptions,
    		@JsonProperty("deselectedPageIds") Set<Long> deselectedPageIds )
    {
        this.originalPageId = originalPageId;
        this.destinationPageId = destinationPageId;
        this.deselectedPageIds = deselectedPageIds;
        this.contentOptions = contentOptions;
        this.titleOptions = titleOptions;
        this.totalPages = totalPages;
    }
    
    public TitleOptions getTitleOptions()
    {
        return titleOptions;
    }
    
    public ContentOptions getContentOptions()
    {
        return contentOptions;
    }

    public Long getOriginalPageId()
    {
        return originalPageId;
    }

    public Long getDestinationPageId()
    {
        return destinationPageId;
    }
    
    public Integer getTotalPages()
    {
        return totalPages;
    }

    public Set<Long> getDeselectedPageIds()
    {
        return deselectedPageIds;
    }
}
