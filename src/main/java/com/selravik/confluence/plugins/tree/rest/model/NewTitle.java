package com.selravik.confluence.plugins.tree.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A new title chosen for one page of the copied tree, sent as {"id": ..., "value": ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewTitle {

    private final Long id;

    private final String value;

    /**
     * Jackson calls this for each entry of "changedTitles". A field missing from the JSON leaves
     * its argument null, and nothing here checks it.
     */
    @JsonCreator
    public NewTitle(@JsonProperty("id") Long id,
                    @JsonProperty("value") String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
