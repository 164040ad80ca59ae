/*
 * Built by Jackson through the annotated constructor and read only through getters. Unknown JSON
 * keys are ignored, and an absent key leaves the matching field null.
 */
package com.selravik.confluence.plugins.tree.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * This class models the title changes: prefix, suffix, search & replace
 * and individually changed titles.
 * 
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class TitleOptions
{
    private final String prefix;
    
    private final String suffix;
    
    private final String search;
    
    private final String replace;
    
    /**
     * Bound from the JSON key "changedTitles", not "titles", and exposed through getChangedTitles.
     */
    private final Set<NewTitle> titles;
   
    /**
     * replace precedes search in the parameter list; JSON binding is by property name so the order
     * does not matter there, but direct Java callers must pass replace before search.
     */
    @JsonCreator
    public TitleOptions(
    		@JsonProperty("prefix") String prefix,
    		@JsonProperty("suffix") String suffix,
    		@JsonProperty("replace") String replace,
    		@JsonProperty("search") String search,
    		@JsonProperty("changedTitles") Set<NewTitle> titles)
    {
        this.prefix = prefix;
        this.suffix = suffix;
        this.replace = replace;
        this.search = search;
        this.titles = titles;
    }
   
    public String getSearch()
    {
        return search;
    }
    
    public String getReplace()
    {
        return replace;
    }
    
    /**
     * @return the prefix
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * @return the suffix
     */
    public String getSuffix()
    {
        return suffix;
    }

    /**
     * @return the changed titles
     */
    public Set<NewTitle> getChangedTitles()
    {
        return titles;
    }
}
