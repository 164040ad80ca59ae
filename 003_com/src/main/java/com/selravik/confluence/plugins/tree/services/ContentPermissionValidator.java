/*
 * Answers yes-or-no permission questions for copying and deleting page trees: whether a page may
 * be copied, edited, viewed or removed, whether attachments and comments may be copied into a
 * destination space, and whether a user passes the configured allowed-groups restriction.
 * Page-level checks go through PermissionManager via the private hasPermission helper. Attachment
 * and comment checks ask SpacePermissionManager about the destination page's space. The
 * allowed-groups check reads the stored Configuration through ConfigurationDaoService on every
 * call and looks each named group up in GroupManager. No mutable state is kept beyond the injected
 * collaborators.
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

import net.calriro.plugins.conf.util.Confluence;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates Confluence content permissions.
 */
public class ContentPermissionValidator {
    private final Logger LOGGER = LoggerFactory.getLogger(ContentPermissionValidator.class);

    private final ConfigurationDaoService configurationDaoService;
    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;
    private final PageManager pageManager;

    public ContentPermissionValidator(final ConfigurationDaoService configurationDaoService,
                                      final PermissionManager permissionManager,
                                      final SpacePermissionManager spacePermissionManager,
                                      final UserAccessor userAccessor,
                                      final GroupManager groupManager,
                                      final PageManager pageManager) {
        this.configurationDaoService = configurationDaoService;
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.pageManager = pageManager;
    }

    /**
     * Examines permissions on the destination page to
     * make sure the user has the following permissions:
     * <ul>
     *     <li>View the source page</li>
     *     <li>View the destination page</li>
     *     <li>Create content in the destination space</li>
     * </ul>
     * @param originalPage
     * @param destinationPage
     * @param user
     * @return
     */
    public boolean canPageBeCopied(Page originalPage, Page destinationPage, ConfluenceUser user) {
        final Space destinationSpace = destinationPage.getSpace();

        boolean canBeCopied = true;
        // Checks run in this order and stop at the first failure: view on the destination page,
        // create in the destination space for that page, then view on the source page. For
        // example, a user who can view both pages but cannot create in the destination space gets
        // false, and the source page is never checked.
        if(!hasPermission(user, Permission.VIEW, destinationPage)
                || !hasCreatePermission(user, destinationSpace, destinationPage)
                || !hasPermission(user, Permission.VIEW, originalPage)){
            canBeCopied = false;
        }

        return canBeCopied;
    }

    public boolean canAttachmentBeCopied(Page destinationPage, ConfluenceUser user) {
        // Assigning to a User-typed variable makes the compiler pick the hasPermission overload
        // that takes a User. The check covers the destination page's whole space, not the page
        // itself.
        User userThatIsBackwardsCompatible = user;
        return spacePermissionManager.hasPermission("CREATEATTACHMENT",
                destinationPage.getSpace(), userThatIsBackwardsCompatible);
    }

    public boolean canCommentsBeCopied(Page destinationPage, ConfluenceUser user) {
        User userThatIsBackwardsCompatible = user;
        // Uses the same space-level pattern as attachments, with the comment permission name.
        return spacePermissionManager.hasPermission("COMMENT",
                destinationPage.getSpace(), userThatIsBackwardsCompatible);
    }

    public boolean canPageBeEditedByUser(AbstractPage page, ConfluenceUser user) {
        return hasPermission(user, Permission.EDIT, page);
    }

    public boolean canPageBeViewedByUser(long pageId, ConfluenceUser currentUser) {
        // The page is loaded by id before the check, which lets the subtree counter check
        // descendant ids that come straight from a database query.
        Page page = Util.getPage(pageId, pageManager);
        return hasPermission(currentUser, Permission.VIEW, page);
    }

    public boolean canPageBeDeleted(Page page, ConfluenceUser user) {
        return hasPermission(user, Permission.REMOVE, page);
    }

    /**
     * Returns true for everyone, including a null user, when no groups are configured. Otherwise
     * it returns true only if the user belongs to at least one configured group that exists.
     */
    public boolean isUserPermittedByAllowedGroupsSetting(ConfluenceUser user) {
        boolean isPermitted = false;

        //Permission Settings:
        Configuration configuration = configurationDaoService.get();
        String allowedGroups = configuration.getAllowedGroups();

        if (!StringUtils.isEmpty(allowedGroups)) {
            // Once a restriction is in place, a null user is always refused.
            if (user == null) {
                return false;
            }

            //validation should prevent null or all empty spaces groupNames
            List<String> allowedGroupsList = configurationDaoService.getAllowedGroupsAsList(allowedGroups);

            for (String groupName : allowedGroupsList) {
                try {
                    Group group = groupManager.getGroup(groupName);
                    // A configured group that does not exist is logged and skipped, so it neither
                    // grants nor blocks access.
                    if (group == null) {
                        LOGGER.error("Copy Page Tree: Allowed groups restriction setting contains a group that does not exist");
                        continue;
                    }

                    // Stops at the first group the user belongs to; later groups are not looked
                    // up.
                    if (groupManager.hasMembership(group, user)) {
                        isPermitted = true;
                        break;
                    }
                } catch (EntityException e) {
                    // A lookup failure affects only this group: the loop moves on, so a later
                    // group can still permit the user.
                    LOGGER.error("Copy Page Tree: GroupManager could not get the group", e);

                }
            }

        } else {
            // A null or empty setting means no restriction.
            isPermitted = true;
        }

        return isPermitted;
    }

    private boolean hasPermission(ConfluenceUser user, Permission permission, ContentEntityObject entity) {
        // Both branches pass the same object. The static type of the argument decides at compile
        // time which hasPermission overload runs: the ConfluenceUser one when isVersionAtLeast88
        // is true, the User one otherwise.
        if (Confluence.isVersionAtLeast88()) {
            return permissionManager.hasPermission(user, permission, entity);
        } else {
            User userThatIsBackwardsCompatible = user;
            return permissionManager.hasPermission(userThatIsBackwardsCompatible, permission, entity);
        }
    }

    private boolean hasCreatePermission(ConfluenceUser user, Space destinationSpace, Page destinationPage) {
        // Uses the User-typed overload, like the space-level checks above.
        User userThatIsBackwardsCompatible = user;
        return permissionManager.hasCreatePermission(userThatIsBackwardsCompatible, destinationSpace, destinationPage);
    }
}
