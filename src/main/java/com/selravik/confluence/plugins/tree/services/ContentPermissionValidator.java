/*
 * Answers permission questions for copying, editing, viewing and deleting pages by passing them to
 * Confluence's permission managers, and applies the plugin's allowed-groups setting from the
 * stored configuration. Page-level checks go through the two private helpers to the
 * PermissionManager. Attachment and comment checks ask the SpacePermissionManager about the
 * destination page's space. The group check reads the configuration on every call and asks the
 * GroupManager about membership, so a changed setting applies from the next call.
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
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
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
    private final GroupManager groupManager;
    private final PageManager pageManager;

    public ContentPermissionValidator(ConfigurationDaoService configurationDaoService,
                                      PermissionManager permissionManager,
                                      SpacePermissionManager spacePermissionManager,
                                      GroupManager groupManager,
                                      PageManager pageManager) {
        this.configurationDaoService = configurationDaoService;

        this.permissionManager = permissionManager;

        this.spacePermissionManager = spacePermissionManager;

        this.groupManager = groupManager;

        this.pageManager = pageManager;
    }

    /**
     * A copy needs three checks, made in this order and short-circuited: the user can view the
     * destination page, can create under it in its space, and can view the source page. If the
     * first fails, the other two lookups never run.
     */
    public boolean canPageBeCopied(Page originalPage, Page destinationPage, ConfluenceUser user) {
        Space destinationSpace = destinationPage.getSpace();

        return hasPermission(user, Permission.VIEW, destinationPage)
                        && hasCreatePermission(user, destinationSpace, destinationPage)
                        && hasPermission(user, Permission.VIEW, originalPage);
    }

    /**
     * The check is made at space level for the destination's space, not against the destination
     * page itself.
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
     * Loads the page by id through Util before the check, so callers that hold only an id, such as
     * the descendant counter's query rows, can use it. Each call costs one page lookup.
     */
    public boolean canPageBeViewedByUser(long pageId, ConfluenceUser currentUser) {
        Page page = Util.getPage(pageId, pageManager);
        return hasPermission(currentUser, Permission.VIEW, page);
    }

    public boolean canPageBeDeleted(Page page, ConfluenceUser user) {
        return hasPermission(user, Permission.REMOVE, page);
    }

    /**
     * An empty or absent setting lets everyone through, anonymous users included. Once groups are
     * listed, a null user is refused. Otherwise the user passes as soon as one listed group exists
     * and contains them. Missing groups and failed lookups are logged and skipped, so if the first
     * group is missing but the user is in the second, the result is still true. A list of only
     * missing groups refuses everyone.
     */
    public boolean isUserPermittedByAllowedGroupsSetting(ConfluenceUser user) {
        boolean isPermitted = false;

        Configuration configuration = configurationDaoService.get();
        String allowedGroups = configuration.getAllowedGroups();

        if (!StringUtils.isEmpty(allowedGroups)) {
            if (user == null) {
                return false;
            }

            List<String> allowedGroupsList = configurationDaoService.getAllowedGroupsAsList(allowedGroups);
            for(String groupName : allowedGroupsList) {

                try {
                    Group group = groupManager.getGroup(groupName);

                    if (group == null) {
                        LOGGER.error("Copy Page Tree: Allowed groups restriction setting contains a group that does not exist");
                        continue;
                    }

                    if (groupManager.hasMembership(group, user)) {
                        // Even if just one of the groups the user is a member of is allowed to perform the copy then the
                        // user is permitted, so return now
                        isPermitted = true;
                        return isPermitted;
                    }
                }
                catch (EntityException e) {
                    // A failed lookup for one group doesn't end the loop, and the remaining groups
                    // are still tried.
                    LOGGER.error("Copy Page Tree: GroupManager could not get the group", e);
                }
            }
        }
        else {
            // Setting does not exist, therefore there are no group restrictions, so everyone is permitted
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
