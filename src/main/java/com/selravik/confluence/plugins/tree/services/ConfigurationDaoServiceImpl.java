/*
 * Stores the admin Configuration as one ActiveObjects row holding a descriptor, and validates and
 * parses the comma-separated allowed-groups setting. Reads and writes check the plugin license
 * first. When the plugin is unlicensed, get returns Configuration.unlicensed() and update does
 * nothing, without touching the table. Otherwise getOrCreate supplies the first stored row,
 * creating it from Configuration.createDescriptor() when the table is empty. The descriptor is
 * then converted to or from a Configuration.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Preload
public class ConfigurationDaoServiceImpl implements ConfigurationDaoService {
    private final Logger LOGGER = LoggerFactory.getLogger(ConfigurationDaoServiceImpl.class);

    private final ActiveObjects ao;

    private final GroupManager groupManager;

    private final UsersService usersService;
    private final I18nResolver i18nResolver;
    private final PluginLicenseManager pluginLicenseManager;

    public ConfigurationDaoServiceImpl(final ActiveObjects ao,
                                       final GroupManager groupManager,
                                       final UsersService usersService,
                                       final I18nResolver i18nResolver,
                                       final PluginLicenseManager pluginLicenseManager) {
        // A null ActiveObjects fails at construction with a NullPointerException; the other
        // collaborators are not checked.
        this.ao = Preconditions.checkNotNull(ao);
        this.groupManager = groupManager;
        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public Configuration get() {
        // When unlicensed, the stored row is neither read nor created.
        if (!isLicensed(usersService, i18nResolver, pluginLicenseManager)) return Configuration.unlicensed();
        return Configuration.fromDescriptor(getOrCreate().getDescriptor());
    }

    public void update(Configuration configuration) {
        // An update while unlicensed is dropped silently, with no error or log.
        if (!isLicensed(usersService, i18nResolver, pluginLicenseManager)) return;
        final ConfigurationDao dao = getOrCreate();
        // The whole descriptor is replaced from the given Configuration, not merged with the
        // stored one.
        dao.setDescriptor(configuration.toDescriptor());
        dao.save();
    }

    /**
     * Validates the allowed groups setting.
     * Steps taken to validate:
     * <ul>
     * <li>Validate that all group names exist</li>
     * </ul>
     *
     * @param allowedGroups
     * @return '' string if no error; otherwise html markup describing the error(s)
     */
    public String validateAllowedGroupsConfigSettingAndGetHtmlErrorMsg(String allowedGroups) {
        boolean isValid = true;
        StringBuilder errorMsg = new StringBuilder();

        // A null or empty setting counts as valid and yields an empty message.
        if (!StringUtils.isEmpty(allowedGroups)) {
            List<String> groups = getAllowedGroupsAsList(allowedGroups);
            if (!groups.isEmpty()) {
                // Every name is checked, so all bad groups are reported together. Each gets its
                // own line, with the name HTML-escaped before it goes into the markup.
                for (String groupName : groups) {
                    try {
                        if (groupManager.getGroup(groupName) == null) {
                            isValid = false;
                            errorMsg.append("The group [" + StringEscapeUtils.escapeHtml4(groupName) + "] does not exist.<br/>");
                        }
                    } catch (EntityException e) {
                        isValid = false;
                        errorMsg.append("The group [" + StringEscapeUtils.escapeHtml4(groupName) + "] could not be created.  See server log for details.<br/>");
                        LOGGER.error("Copy Page Tree: GroupManager could not get the group", e);
                    }
                }
            } else {
                // Reached when the setting holds only separators, e.g. " , ": the pattern matches
                // the whole string, split drops the trailing empty parts, and no names are left.
                isValid = false;
                errorMsg.append("Empty list of groups for your non-empty value.");
            }
        }

        if (!isValid) {
            LOGGER.warn("Copy Page Tree: Invalid 'Allowed Groups' admin config setting");
        }

        return errorMsg.toString();
    }

    /**
     * Parses the entry.
     *
     * @param allowedGroups CSV String
     * @return List of Strings
     */
    public List<String> getAllowedGroupsAsList(String allowedGroups) {
        // Splits on commas along with any whitespace around them, e.g. "admins , editors,qa" gives
        // three names. Trailing empty entries are dropped, but leading whitespace on the first
        // name and a leading empty entry from ",a" are kept. Callers check that the value is
        // non-empty first, since a null argument would throw.
        return Arrays.asList(allowedGroups.split("\\s*,\\s*"));
    }

    private ConfigurationDao create() {
        final ConfigurationDao dao = ao.create(ConfigurationDao.class);
        dao.setDescriptor(Configuration.createDescriptor());
        dao.save();
        return dao;
    }

    private ConfigurationDao getOrCreate() {
        Query query = Query.select();
        final ConfigurationDao[] results = ao.find(ConfigurationDao.class, query);
        // Uses the first row found. On the first call against an empty table, a row with the
        // default descriptor is created and saved.
        return results.length == 0 ? create() : results[0];
    }

    private boolean isLicensed(UsersService usersService, I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager) {
        final String licenseMsg = Licensing.getLicenseMessage(usersService, i18nResolver, pluginLicenseManager);
        // The plugin counts as licensed only when Licensing returns a null or empty message.
        final boolean isLicensed = StringUtils.isEmpty(licenseMsg);
        return isLicensed;
    }
}
