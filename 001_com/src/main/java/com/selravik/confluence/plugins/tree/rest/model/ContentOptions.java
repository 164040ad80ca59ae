/*
 * Immutable holder of the per-copy content choices, built by Jackson from a JSON body through the
 * annotated constructor and afterwards only read through its getters. Unknown JSON keys are
 * ignored, so a client may send extra fields without breaking deserialization.
 */
package com.selravik.confluence.plugins.tree.rest.model;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Options controlling which parts of a page's content are copied.
 * 
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentOptions
{
    /**
     * Primitive flag, so a request that omits "copyAttachments" binds it as false rather than
     * null; the same holds for the other four flags.
     */
    private final boolean copyAttachments;
    
    private final boolean copyLabels;
    
    private final boolean copyProperties;
    
    private final boolean copyComments;
    
    private final boolean copyPermissions;
    
    /**
     * Paired with replaceTo; both are reference types and stay null when the JSON omits them, so
     * readers must handle null.
     */
    private final String replaceFrom;
    
    private final String replaceTo;
    
    /**
     * Each parameter is bound by its JSON property name, not by position, so the order here need
     * not match the client's field order.
     */
    @JsonCreator
    public ContentOptions(
    		@JsonProperty("copyAttachments") boolean copyAttachments,
    		@JsonProperty("copyLabels") boolean copyLabels,
    		@JsonProperty("copyProperties") boolean copyProperties,
    		@JsonProperty("copyComments") boolean copyComments,
    		@JsonProperty("copyPermissions") boolean copyPermissions,
    		@JsonProperty("replaceFrom") String replaceFrom,
    		@JsonProperty("replaceTo") String replaceTo)
    {
        this.copyAttachments = copyAttachments;
        this.copyLabels = copyLabels;
        this.copyProperties = copyProperties;
        this.copyComments = copyComments;
        this.copyPermissions = copyPermissions;
        this.replaceFrom = replaceFrom;
        this.replaceTo = replaceTo;
    }

    public boolean isCopyAttachments()
    {
        return copyAttachments;
    }

    public boolean isCopyLabels()
    {
        return copyLabels;
    }

    public boolean isCopyProperties()
    {
        return copyProperties;
    }

    public boolean isCopyComments()
    {
        return copyComments;
    }

    public boolean isCopyPermissions()
    {
        return copyPermissions;
    }
    
    public String getReplaceFrom()
    {
        return replaceFrom;
    }
    
    public String getReplaceTo()
    {
        return replaceTo;
    }
}
