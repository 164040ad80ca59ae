/*
 * Declares a count of the pages in a subtree as seen by a given user, for a root page that must
 * not be null.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import javax.annotation.Nonnull;

public interface PagesDAOService {
    int countPagesInSubtree(@Nonnull Page origRoot, ConfluenceUser currentUser);
}
