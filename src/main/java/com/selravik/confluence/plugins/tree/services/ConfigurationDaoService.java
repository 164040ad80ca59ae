package com.selravik.confluence.plugins.tree.services;

import com.atlassian.activeobjects.tx.Transactional;
import com.selravik.confluence.plugins.tree.entity.admin.Configuration;

import java.util.List;

/**
 * Provides access to get and update the admin Configuration.
 */
@Transactional
public interface ConfigurationDaoService {
    /**
     * Gets the Configuration from the database,
     * creating  anew one if does not already exist.
     * @return a configuration object as defined in the descriptor
     */
    Configuration get();

    /**
     * Only the first stored configuration row is written.
     */
    void update(Configuration config);

    /**
     * Validates the allowed groups setting.
     * Steps taken to validate:
     * <ul>
     * <li>Validate that all group names exist</li>
     * </ul>
     * @param allowedGroups
     * @return '' string if no error; otherwise html markup describing the error(s)
     */
    String validateAllowedGroupsConfigSettingAndGetHtmlErrorMsg(String allowedGroups);

    /**
     * Parses the entry.
     * @param allowedGroups CSV String
     * @return List of Strings
     */
    List<String> getAllowedGroupsAsList(String allowedGroups);
}
