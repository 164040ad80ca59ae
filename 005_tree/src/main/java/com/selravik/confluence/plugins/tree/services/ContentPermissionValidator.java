/*
 * Answers permission questions about copying, editing, viewing and deleting pages by passing each
 * check to Confluence's PermissionManager or SpacePermissionManager. The copy check combines three
 * content checks, while the attachment and comment checks use space-level permissions on the
 * destination page's space. A separate check reads an allowed-groups setting through
 * ConfigurationDaoService and admits a user only if the setting is empty or the user belongs to
 * one of the listed groups. Apart from the logger, the only state is the injected collaborators.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.selravik.confluence.plugins.tree.Util;
import com.selravik.confluence.plugins.tree.entity.admin.Configuration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentPermissionValidator {

    private final Logger LOGGER = LoggerFactory.getLogger(ContentPermissionValidator.class);

    private final ConfigurationDaoService configurationDaoService;
    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;
    private final PageManager pageManager;

    public ContentPermissionValidator(ConfigurationDaoService configurationDaoService, PermissionManager permissionManager, SpacePermissionManager spacePermissionManager, UserAccessor userAccessor, GroupManager groupManager, PageManager pageManager) {
        this.configurationDaoService = configurationDaoService;
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.pageManager = pageManager;
    }

    /**
     * Returns false as soon as any of the three checks fails, because the short-circuiting ||
     * skips the later checks; create permission is tested against the destination page as the
     * parent within its space.
     */
    public boolean canPageBeCopied(Page originalPage, Page destinationPage, ConfluenceUser user) {
        Space destinationSpace = destinationPage.getSpace();

        boolean canBeCopied = true;

        // Cannot copy a page to a specified location if user doesn't have ability to see the parent page,
        // to a location where the user doesn't have permission to create content,
        // or from a page that the user cannot see
        if (!hasPermission(user, Permission.VIEW, destinationPage)
                || !hasCreatePermission(user, destinationSpace, destinationPage)
                || !hasPermission(user, Permission.VIEW, originalPage)) {
            canBeCopied = false;
        }

        return canBeCopied;
    }

    /**
     * This is a space-level check on the destination page's space, so it uses the permission name
     * rather than the page itself.
     */
    public boolean canAttachmentBeCopied(Page destinationPage, ConfluenceUser user) {
        return spacePermissionManager.hasPermission("CREATEATTACHMENT", destinationPage.getSpace(), user);
    }

    public boolean canCommentsBeCopied(Page destinationPage, ConfluenceUser user) {
        return spacePermissionManager.hasPermission("COMMENT", destinationPage.getSpace(), user);
    }

    public boolean canPageBeEditedByUser(AbstractPage page, ConfluenceUser user) {
        return hasPermission(user, Permission.EDIT, page);
    }

    /**
     * The page is first resolved from its id through Util.getPage, and that result is what gets
     * passed to the view check.
     */
    public boolean canPageBeViewedByUser(long pageId, ConfluenceUser currentUser) {
        Page page = Util.getPage(pageId, pageManager);
        return hasPermission(currentUser, Permission.VIEW, page);
    }

    public boolean canPageBeDeleted(Page page, ConfluenceUser user) {
        return hasPermission(user, Permission.REMOVE, page);
    }

    /**
     * The configuration is read fresh on each call. For example, if the setting lists two groups
     * and the first does not exist, an error is logged and the loop moves on; if the user belongs
     * to the second group, the method returns true.
     */
    public boolean isUserPermittedByAllowedGroupsSetting(ConfluenceUser user) {
        boolean isPermitted = false;
        Configuration configuration = configurationDaoService.get();

        String allowedGroups = configuration.getAllowedGroups();

        // StringUtils.isEmpty treats both null and "" as empty, so an unset setting goes to the
        // else branch and admits every user, even a null one.
        if (!StringUtils.isEmpty(allowedGroups)) {
            // A null user can never match a configured group, so the method returns false before
            // any group lookup.
            if (user == null) {
                return false;
            }

            List<String> allowedGroupsList = configurationDaoService.getAllowedGroupsAsList(allowedGroups);

            for (String groupName : allowedGroupsList) {
                Group group;
                try {
                    group = groupManager.getGroup(groupName);
                    if (group == null) {
                        // An unknown group name is logged and skipped rather than denying access
                        // outright.
                        LOGGER.error("Copy Page Tree: Allowed groups restriction setting contains a group that does not exist");
                    } else if (groupManager.hasMembership(group, user)) {
                        isPermitted = true;
                        // Stops at the first group that contains the user, since one match is
                        // enough.
                        break;
                    }
                } catch (EntityException e) {
                    // A failed lookup counts as no match for this group only, and the remaining
                    // groups are still checked.
                    LOGGER.error("Copy Page Tree: GroupManager could not get the group", e);
                }
            }
        } else {
            isPermitted = true;
        }

        return isPermitted;
    }

    private boolean hasPermission(ConfluenceUser user, Permission permission, ContentEntityObject entity) {
        return permissionManager.hasPermission(user, permission, entity);
    }

    private boolean hasCreatePermission(ConfluenceUser user, Space destinationSpace, Page destinationPage) {
        return permissionManager.hasCreatePermission(user, destinationSpace, destinationPage);
    }
}
