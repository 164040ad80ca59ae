/*
 * Keeps the plugin's admin configuration in a single Active Objects row and parses the
 * comma-separated allowed-groups setting. Every read and write first checks the license:
 * unlicensed reads return Configuration.unlicensed() and unlicensed writes are dropped. The row is
 * created lazily on first licensed access with the default descriptor, and the configuration moves
 * to and from it through Configuration.fromDescriptor and toDescriptor.
 */
package com.selravik.confluence.plugins.tree.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.google.common.base.Preconditions;
import com.selravik.confluence.plugins.tree.entity.admin.Configuration;
import com.selravik.confluence.plugins.tree.entity.admin.ConfigurationDao;
import com.selravik.confluence.plugins.tree.licensing.Licensing;

import java.util.Arrays;
import java.util.List;

import net.calriro.plugins.conf.users.UsersService;
import net.java.ao.Preload;
import net.java.ao.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Preload
public class ConfigurationDaoServiceImpl implements ConfigurationDaoService
{
	private final Logger LOGGER = LoggerFactory.getLogger(ConfigurationDaoServiceImpl.class);
	
	private final ActiveObjects ao;
	private final GroupManager groupManager;
	private final UsersService usersService;
	private final I18nResolver i18nResolver;
	private final PluginLicenseManager pluginLicenseManager;

    public ConfigurationDaoServiceImpl(ActiveObjects ao, GroupManager groupManager, UsersService usersService,
    		I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager)
    {
        // Only the Active Objects handle is null-checked; the other collaborators are stored as
        // given.
        this.ao = Preconditions.checkNotNull(ao);
        this.groupManager = groupManager;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
    }
    
	@Override
	public Configuration get()
	{
		if (!isLicensed(usersService, i18nResolver, pluginLicenseManager))
        {
            return Configuration.unlicensed();
        }
		
		// getOrCreate may insert the default row, so even a first read on a fresh database writes
		// to it.
		return Configuration.fromDescriptor(getOrCreate().getDescriptor());
	}

	@Override
	public void update(Configuration configuration)
	{
		if (!isLicensed(usersService, i18nResolver, pluginLicenseManager))
        {
            // Returns without error, so a caller cannot tell that the update was skipped.
            return;
        }
		
		ConfigurationDao dao = getOrCreate();
		dao.setDescriptor(configuration.toDescriptor());
		dao.save();
	}
	
	@Override
	public String validateAllowedGroupsConfigSettingAndGetHtmlErrorMsg(String allowedGroups)
	{
		boolean isValid = true;
		StringBuilder errorMsg = new StringBuilder();
		
		// a blank value is valid: no allowed groups check, all users permitted
		if( !StringUtils.isEmpty(allowedGroups) )
		{
			// Only reached for non-empty input, so split never sees null. Example: "a, b" yields
			// [a, b], while ", " yields an empty list because String.split drops trailing empty
			// strings, which leads to the empty-list message below.
			List<String> groups = getAllowedGroupsAsList(allowedGroups);
			
			if( !groups.isEmpty() )
			{
				// perform the heavier checks of the groups
				for(String groupName : groups)
				{
					try
					{
						// Every name is checked even after a failure, so the message lists all bad
						// groups at once; names are HTML-escaped because the result is HTML.
						if( null == groupManager.getGroup(groupName) )
						{
							// no group with this name
							isValid = false;
							errorMsg.append("The group [" + StringEscapeUtils.escapeHtml(groupName)+ "] does not exist.<br/>");
						}
					}
					catch(EntityException e)
					{
						isValid = false;
						errorMsg.append("The group [" + StringEscapeUtils.escapeHtml(groupName) + "] could not be created.  See server log for details.<br/>");
						LOGGER.error("Copy Page Tree: GroupManager could not get the group", e);
					}
				}
			}
			else
			{
				// non-empty string that contains no group names
				isValid = false;
				errorMsg.append("Empty list of groups for your non-empty value.");
			}
		}

		if( !isValid )
		{
			LOGGER.warn("Copy Page Tree: Invalid 'Allowed Groups' admin config setting");
		}
		
		// An empty string means the value is valid; otherwise it holds one or more messages, most
		// ending in <br/>.
		return errorMsg.toString();
	}
	
	@Override
	public List<String> getAllowedGroupsAsList(String allowedGroups)
	{
		// Whitespace around each comma is consumed, but space before the first name or after the
		// last stays: " a ,b" gives [" a", "b"]. The list is fixed-size, and a null argument
		// throws NullPointerException.
		return Arrays.asList(allowedGroups.split("\\s*,\\s*"));
	}

    private ConfigurationDao create()
    {
        ConfigurationDao dao = ao.create(ConfigurationDao.class);
        dao.setDescriptor(Configuration.createDescriptor());
        dao.save();
        return dao;
    }

    private ConfigurationDao getOrCreate()
    {
        Query query = Query.select();
        ConfigurationDao[] results = ao.find(ConfigurationDao.class, query);
        
        // The query has no filter, so when several rows exist the first one returned is used.
        return results.length == 0 ? create() : results[0];
    }
    
    private boolean isLicensed(UsersService usersService, I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager)
    {
    	String licenseMsg = Licensing.getLicenseMessage(usersService, i18nResolver, pluginLicenseManager);
    	// Licensed means the license message is null or empty.
    	boolean isLicensed = StringUtils.isEmpty(licenseMsg);

    	return isLicensed;
    }
}
