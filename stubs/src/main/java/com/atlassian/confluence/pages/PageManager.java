/* Stand-in for the host API com.atlassian.confluence.pages.PageManager. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.Modification;

import java.util.List;

public interface PageManager {
    /**
     * The page with that id, a trashed one included, or null.
     */
    Page getPage(long id);

    void saveContentEntity(ContentEntityObject content, DefaultSaveContext saveContext);

    void updatePageInAncestorCollections(Page page, Page parent);

    void trashPage(AbstractPage page, DefaultDeleteContext deleteContext);

    List<Long> getDescendantIds(Page page);

    void saveNewVersion(Page page, Modification<Page> modification);
}
