/*
 * Answers permission questions for a page-tree copy by delegating to Confluence's page-level and
 * space-level permission managers, and applies the allowed-groups admin setting read through
 * ConfigurationDaoService. Each method reports a denial as false rather than throwing; group
 * lookup errors are logged and treated as non-membership.
 */
package com.selravik.confluence.plugins.tree.services;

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
import com.selravik.confluence.plugins.tree.entity.admin.Configuration;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentPermissionValidator
{
	private final Logger LOGGER = LoggerFactory.getLogger(ContentPermissionValidator.class);

    private final ConfigurationDaoService configurationDaoService;
    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;
    private final PageManager pageManager;

    public ContentPermissionValidator(ConfigurationDaoService configurationDaoService,
    		PermissionManager permissionManager, SpacePermissionManager spacePermissionManager, UserAccessor userAccessor,
    		GroupManager groupManager, PageManager pageManager)
    {
    	this.configurationDaoService = configurationDaoService;
    	this.permissionManager = permissionManager;
    	this.spacePermissionManager = spacePermissionManager;
    	this.userAccessor = userAccessor;
    	this.groupManager = groupManager;
    	this.pageManager = pageManager;
    }

    /**
     * All three checks must pass: the user must view the destination, create pages in its space
     * under it, and view the original. The || chain short-circuits, so later lookups are skipped
     * once one fails.
     */
    public boolean canPageBeCopied(Page originalPage, Page destinationPage, ConfluenceUser user)
    {
        Space destinationSpace = destinationPage.getSpace();
        
        boolean canBeCopied = true;
        if(!permissionManager.hasPermission(user, Permission.VIEW, destinationPage)
           || !permissionManager.hasCreatePermission(user, destinationSpace, destinationPage)
           || !permissionManager.hasPermission(user, Permission.VIEW, originalPage))
        {
            canBeCopied = false;
        }
        
        return canBeCopied;
    }
    
    public boolean canAttachmentBeCopied(Page destinationPage, ConfluenceUser user)
    {
    	// Checked at space level only, so restrictions on the destination page itself do not
    	// affect this result.
    	return spacePermissionManager.hasPermission("CREATEATTACHMENT", destinationPage.getSpace(), user);
    }

    public boolean canCommentsBeCopied(Page destinationPage, ConfluenceUser user)
    {
    	// Like attachments, commenting is checked against the destination's space rather than the
    	// page.
    	return spacePermissionManager.hasPermission("COMMENT", destinationPage.getSpace(), user);
    }

    public boolean canPageBeEditedByUser(AbstractPage page, ConfluenceUser user)
    {
        return permissionManager.hasPermission(user, Permission.EDIT, page);
    }
    
    public boolean canPageBeViewedByUser(long pageId, ConfluenceUser currentUser)
    {
		// Unlike the other checks, this one receives an id and loads the page itself.
		Page page = pageManager.getPage(pageId);
    	
    	return permissionManager.hasPermission(currentUser, Permission.VIEW, page);
    }
    
    public boolean canPageBeDeleted(Page page, ConfluenceUser user)
    {
    	return permissionManager.hasPermission(user, Permission.REMOVE, page);
    }
    
    public boolean isUserPermittedByAllowedGroupsSetting(ConfluenceUser user)
    {
    	boolean isPermitted = false;

        // The setting is read from the configuration service on every call.
        Configuration configuration = configurationDaoService.get();
		String allowedGroups = configuration.getAllowedGroups();

		// A blank setting permits everyone, including anonymous users.
		if( !StringUtils.isEmpty(allowedGroups) )
		{
			// access is restricted - user must be in a group
			
			if( null == user )
			{
				// user is anonymous
				return false;
			}
	        
			// Example: setting "editors, admins" with the user only in admins; editors is checked
			// first with no match, then admins matches and the loop stops with true.
			List<String> allowedGroupsList = configurationDaoService.getAllowedGroupsAsList(allowedGroups);
			
			for(String groupName : allowedGroupsList)
			{
				try
				{
					Group group = groupManager.getGroup(groupName);
					
					// A group that no longer exists is logged and skipped, so the remaining groups
					// are still tried.
					if(null == group)
					{
						LOGGER.error("Copy Page Tree: Allowed groups restriction setting contains a group that does not exist");
					}
					else
					{
						if( groupManager.hasMembership(group, user) )
						{
							isPermitted = true;
							break;
						}
					}
				}
				catch(EntityException e)
				{
					// A failed lookup counts as non-membership and the loop continues; if no group
					// matches, the method returns false.
					LOGGER.error("Copy Page Tree: GroupManager could not get the group", e);
				}
			}
		}
		else
		{
			isPermitted = true;
		}
        
        return isPermitted;
    }
}
