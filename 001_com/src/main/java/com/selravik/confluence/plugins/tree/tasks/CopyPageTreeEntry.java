/*
 * Holds a snapshot of a page's ID, space key and title, set only in the constructor, so later
 * changes to the Page object do not reach it. Equality and hashing use all three values: adding
 * the same page twice to a HashSet keeps one entry, and a page whose title changed between two
 * snapshots counts as a different entry.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.pages.Page;

import java.util.Objects;

public class CopyPageTreeEntry
{
    private Long pageId;
    private String spaceKey;
    private String contentTitle;

    public CopyPageTreeEntry(Page page)
    {
        this.pageId = page.getId();
        this.spaceKey = page.getSpaceKey();
        this.contentTitle = page.getTitle();
    }

    public Long getPageId()
    {
        return pageId;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public String getContentTitle()
    {
        return contentTitle;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof CopyPageTreeEntry))
        {
            return false;
        }
        CopyPageTreeEntry that = (CopyPageTreeEntry) o;
        return Objects.equals(pageId, that.pageId) &&
                Objects.equals(spaceKey, that.spaceKey) &&
                Objects.equals(contentTitle, that.contentTitle);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(pageId, spaceKey, contentTitle);
    }

    @Override
    public String toString()
    {
        return "CopyPageTreeEntry{" +
                "pageId=" + pageId +
                ", spaceKey='" + spaceKey + '\'' +
                ", contentTitle='" + contentTitle + '\'' +
                '}';
    }
}
