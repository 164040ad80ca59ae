package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.annotation.Nonnull;

/**
 * Counts pages for a copy, taking the current user's view permission into account.
 */
public interface PagesDAOService {

    /**
     *
     * Count all pages in the subtree of parent that the user is permitted to view
     * @param parent The parent of the subtree to be counted
     * @param currentUser the current user
     *
     * @return the number of pages in the subtree of parent that the user is permitted to view
     *
     */
    int countPagesInSubtree(@Nonnull Page parent, ConfluenceUser currentUser);
}
