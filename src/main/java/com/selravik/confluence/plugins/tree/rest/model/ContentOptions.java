/*
 * Carries the content choices sent with a copy request as JSON: which kinds of content to copy
 * along with each page, and an optional pair of replacement strings. Jackson builds it through the
 * annotated constructor and ignores unknown JSON properties. The no-argument constructor and the
 * setters allow it to be built in code as well.
 */
package com.selravik.confluence.plugins.tree.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentOptions {

    /**
     * Each boolean flag is false when its property is missing from the JSON, because Jackson
     * passes the primitive default to the creator.
     */
    private boolean copyAttachments;

    private boolean copyLabels;

    private boolean copyProperties;

    private boolean copyComments;

    private boolean copyPermissions;

    /**
     * replaceFrom and replaceTo are null when absent from the JSON.
     */
    private String replaceFrom;

    private String replaceTo;

    public ContentOptions() {
    }

    @JsonCreator
    public ContentOptions(@JsonProperty("copyAttachments") boolean copyAttachments,
                          @JsonProperty("copyLabels") boolean copyLabels,
                          @JsonProperty("copyProperties") boolean copyProperties,
                          @JsonProperty("copyComments") boolean copyComments,
                          @JsonProperty("copyPermissions") boolean copyPermissions,
                          @JsonProperty("replaceFrom") String replaceFrom,
                          @JsonProperty("replaceTo") String replaceTo) {
        this.copyAttachments = copyAttachments;
        this.copyLabels = copyLabels;
        this.copyProperties = copyProperties;
        this.copyComments = copyComments;
        this.copyPermissions = copyPermissions;
        this.replaceFrom = replaceFrom;
        this.replaceTo = replaceTo;
    }

    public boolean isCopyAttachments() {
        return copyAttachments;
    }

    public void setCopyAttachments(boolean copyAttachments) {
        this.copyAttachments = copyAttachments;
    }

    public boolean isCopyLabels() {
        return copyLabels;
    }

    public void setCopyLabels(boolean copyLabels) {
        this.copyLabels = copyLabels;
    }

    public boolean isCopyProperties() {
        return copyProperties;
    }

    public void setCopyProperties(boolean copyProperties) {
        this.copyProperties = copyProperties;
    }

    public boolean isCopyComments() {
        return copyComments;
    }

    public void setCopyComments(boolean copyComments) {
        this.copyComments = copyComments;
    }

    public boolean isCopyPermissions() {
        return copyPermissions;
    }

    public void setCopyPermissions(boolean copyPermissions) {
        this.copyPermissions = copyPermissions;
    }

    public String getReplaceFrom() {
        return replaceFrom;
    }

    public void setReplaceFrom(String replaceFrom) {
        this.replaceFrom = replaceFrom;
    }

    public String getReplaceTo() {
        return replaceTo;
    }

    public void setReplaceTo(String replaceTo) {
        this.replaceTo = replaceTo;
    }
}
