/*
 * Carries a page's id, title, space key, space name and child count as a plain data object.
 * Callers chain the with methods on PageDTOBuilder and then call build, which hands the builder to
 * the private constructor so each field is copied across. The public setters still let any field
 * change after that.
 */
package com.selravik.confluence.plugins.tree.action.dto;

public class PageDTO {
    private Long id;
    private String title;
    private String spaceKey;
    private String spaceName;
    private long numChildren;

    /**
     * The values are copied from the builder here, so later with calls on the same builder do not
     * reach a PageDTO that was already built, and each build call yields a new instance.
     */
    private PageDTO(PageDTOBuilder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.spaceKey = builder.spaceKey;
        this.spaceName = builder.spaceName;
        this.numChildren = builder.numChildren;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public long getNumChildren() {
        return numChildren;
    }

    public void setNumChildren(long numChildren) {
        this.numChildren = numChildren;
    }

    public static class PageDTOBuilder {
        private Long id;
        private String title;
        private String spaceKey;
        private String spaceName;
        /**
         * Because this is a primitive, a page built without withNumChildren reports 0 children,
         * while an unset id, title or space field stays null.
         */
        private long numChildren;

        public PageDTOBuilder withId(Long id) {
            this.id = id;
            return this;
        }

        public PageDTOBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public PageDTOBuilder withSpaceKey(String spaceKey) {
            this.spaceKey = spaceKey;
            return this;
        }

        public PageDTOBuilder withSpaceName(String spaceName) {
            this.spaceName = spaceName;
            return this;
        }

        public PageDTOBuilder withNumChildren(long numChildren) {
            this.numChildren = numChildren;
            return this;
        }

        public PageDTO build() {
            return new PageDTO(this);
        }
    }
}
