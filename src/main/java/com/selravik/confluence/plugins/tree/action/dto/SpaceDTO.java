/*
 * Carries a space's key and name; instances are made only through the nested builder, which
 * collects both values with chained calls and passes itself to the private constructor, after
 * which the setters can still change either field.
 */
package com.selravik.confluence.plugins.tree.action.dto;

public class SpaceDTO {
    private String key;
    private String name;

    /**
     * The only way to construct an instance is through SpaceDTOBuilder.
     */
    private SpaceDTO(SpaceDTOBuilder builder) {
        this.key = builder.key;
        this.name = builder.name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static class SpaceDTOBuilder {
        private String key;
        private String name;

        public SpaceDTOBuilder withKey(String key) {
            this.key = key;
            return this;
        }

        public SpaceDTOBuilder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several.
         */
        public SpaceDTO build() {
            return new SpaceDTO(this);
        }
    }
}
