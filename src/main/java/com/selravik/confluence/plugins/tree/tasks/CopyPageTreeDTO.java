/*
 * Carries the shared state of one tree copy across its transactions: the source and destination
 * space keys, the set of original pages visited, and a map from each original page's "space:title"
 * key to the ID of its copy. The copy steps add entries to it as pages are created, and
 * isInOriginalPageTree tells, for any space and title, whether that page has been mapped to a
 * copy.
 */
package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.pages.Page;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class CopyPageTreeDTO
{
    // "MY_SPACE:MY_ORIGINAL_PAGE_TITLE=123456"
    // Needed to handle duplicate titles
    private Map<String, Long> mapOfOrigPageTitleToNewPageIds = new HashMap<>();

    private Set<CopyPageTreeEntry> originalPages = new HashSet<>();
    private String originalSpaceKey;
    private String destinationSpaceKey;

    private CopyPageTreeDTO() {}

    public CopyPageTreeDTO(String originalSpaceKey, String destinationSpaceKey)
    {
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // an empty string, so the public constructor never yields a DTO with a missing key.
        Validate.notEmpty(originalSpaceKey, "Original space key cannot be empty/null");
        Validate.notEmpty(destinationSpaceKey, "Destination space key cannot be empty/null");
        this.originalSpaceKey = originalSpaceKey;
        this.destinationSpaceKey = destinationSpaceKey;
    }

    public Map<String, Long> getMapOfOrigPageTitleToNewPageIds()
    {
        return mapOfOrigPageTitleToNewPageIds;
    }

    public static String getKeyForMapOfOrigPageTitleToNewPageIds(Page originalPage)
    {
        return getKeyForMapOfOrigPageTitleToNewPageIds(originalPage.getSpaceKey(),
                originalPage.getTitle());
    }

    public static String getKeyForMapOfOrigPageTitleToNewPageIds(String spaceKey,
                                                                 String pageTitle)
    {
        // For space DEV and title Home the key is "DEV:Home"; a null title gives "DEV:null".
        return spaceKey + ":" + pageTitle;
    }

    public String getDestinationSpaceKey()
    {
        return destinationSpaceKey;
    }

    public String getOriginalSpaceKey()
    {
        return originalSpaceKey;
    }

    public boolean originalSpaceMatchesDestinationSpace()
    {
        return this.originalSpaceKey.equals(this.destinationSpaceKey);
    }

    /**
     * Counts mapped keys rather than entries in originalPages, so the result is the number of
     * distinct space:title pairs that have a copy ID.
     */
    public int getTreeSize()
    {
        return mapOfOrigPageTitleToNewPageIds.size();
    }

    public void addOriginalPage(CopyPageTreeEntry copyPageTreeEntry)
    {
        // Each call replaces originalSpaceKey with the space key of the added entry, so after
        // pages are added the value comes from the last entry, not from the constructor.
        originalSpaceKey = copyPageTreeEntry.getSpaceKey();
        originalPages.add(copyPageTreeEntry);
    }

    public void addMapOfOriginalSpaceKeyAndTitleToNewPageIds(
            Map<String, Long> mapOfOrigPageTitleToNewPageIds)
    {
        // Existing keys keep their IDs unless the incoming map has the same key, in which case the
        // incoming ID replaces them.
        this.mapOfOrigPageTitleToNewPageIds.putAll(mapOfOrigPageTitleToNewPageIds);
    }

    public boolean isInOriginalPageTree(String spaceKey, String contentTitle)
    {
        String mapKey = getKeyForMapOfOrigPageTitleToNewPageIds(spaceKey, contentTitle);
        return mapOfOrigPageTitleToNewPageIds.containsKey(mapKey);
    }
}
