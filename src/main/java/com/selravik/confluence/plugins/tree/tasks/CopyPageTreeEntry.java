/*
 * Holds a snapshot of a Confluence page's id, space key and title, taken from the page when the
 * entry is built. Equality and hashing cover all three fields, so two entries match only when id,
 * space key and title all agree.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.pages.Page;

import java.util.Objects;

public class CopyPageTreeEntry {

    private Long pageId;
    private String spaceKey;
    private String contentTitle;

    /**
     * The values are read once here, so later changes to the page do not show up in the entry.
     */
    public CopyPageTreeEntry(Page page) {
        this.pageId = page.getId();
        this.spaceKey = page.getSpaceKey();
        this.contentTitle = page.getTitle();
    }

    public Long getPageId() {
        return pageId;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getContentTitle() {
        return contentTitle;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses instanceof, an instance of a subclass can equal an instance of
        // this class.
        if (!(o instanceof CopyPageTreeEntry)) return false;
        CopyPageTreeEntry that = (CopyPageTreeEntry) o;
        return Objects.equals(pageId, that.pageId) &&
               Objects.equals(spaceKey, that.spaceKey) &&
               Objects.equals(contentTitle, that.contentTitle);
    }

    /**
     * Uses the same three fields as equals, so equal entries always hash alike when placed in sets
     * or used as map keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pageId, spaceKey, contentTitle);
    }

    @Override
    public String toString() {
        return "CopyPageTreeEntry{" +
               "pageId=" + pageId +
               ", spaceKey='" + spaceKey + '\'' +
               ", contentTitle='" + contentTitle + '\'' +
               '}';
    }
}
