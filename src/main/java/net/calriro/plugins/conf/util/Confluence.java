package net.calriro.plugins.conf.util;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.web.api.DynamicWebInterfaceManager;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A final class use with Confluence.
 */
public final class Confluence {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(Confluence.class);

    public static final String ADMIN_WEB_SECTION_KEY = "appfire-config-section";
    public static final String ADMIN_WEB_SECTION_LOCATION = "system.admin";

    /**
     * Hide default constructor
     */
    private Confluence() {
    }

    /**
     * Check if current Confluence version is at least 8.8
     *
     * @return true if Confluence version is at least 8.8
     */
    public static boolean isVersionAtLeast88() {
        return isVersionAtLeast("8.8");
    }

    /**
     * Filters for just our plugin's Appfire Configuration web section: only the first web section registered with
     * ADMIN_WEB_SECTION_KEY is added, and only if it belongs to the given plugin.
     *
     * @param pluginKey Our plugin key
     * @param webInterfaceContext not used
     * @return boolean True == show web section, false == do NOT show web section
     */
    @SuppressWarnings("rawtypes")
    public static boolean addAppfireConfigurationWebSection(final String pluginKey, WebInterfaceContext webInterfaceContext) {
        // Without a plugin key no descriptor could match, so the section is hidden.
        if (StringUtils.isEmpty(pluginKey)) {
            LOGGER.error("Empty/null plugin key, not adding Appfire Configuration web section");
            return false;
        }

        boolean addWebSection = false;
        try {
            // The manager is looked up from the container by name on every call, not held in a
            // field.
            DynamicWebInterfaceManager webInterfaceManager = (DynamicWebInterfaceManager) ContainerManager.getComponent("webInterfaceManager");
            if (webInterfaceManager == null) {
                LOGGER.error("Null WebInterfaceManager, not adding Appfire Configuration web section for {}", pluginKey);
                return false;
            }

            List<? extends WebSectionModuleDescriptor> webDescriptors = webInterfaceManager.getSections(ADMIN_WEB_SECTION_LOCATION);
            if (null == webDescriptors) {
                LOGGER.error("Null webDescriptors, not adding Appfire Configuration web section for {}", pluginKey);
                return false;
            }

            for (ModuleDescriptor webDescriptor : webDescriptors) {
                // Keys and plugin keys are compared ignoring case.
                if ((webDescriptor.getKey() != null) && (webDescriptor.getKey().equalsIgnoreCase(Confluence.ADMIN_WEB_SECTION_KEY))) {
                    if ((webDescriptor.getPluginKey() != null) && (webDescriptor.getPluginKey().equalsIgnoreCase(pluginKey))) {
                        addWebSection = true;
                    }
                    // Stop at the first section with the shared key even when it belongs to
                    // another plugin, so only one plugin's section is ever shown at this location.
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure while looking up or scanning sections hides the section rather than
            // propagating out of the condition.
            LOGGER.error("Error while filtering Appfire Configuration web section for plugin {}: {}", pluginKey, ex);
            addWebSection = false;
        }

        if (addWebSection) {
            LOGGER.info("ADDING Appfire Configuration web section for plugin {}", pluginKey);
        } else {
            LOGGER.info("NOT adding Appfire Configuration web section for plugin {}", pluginKey);
        }

        return addWebSection;
    }

    /**
     * Check if current Confluence version is at least given one
     * @param versionStr the minimum version, dot separated
     * @return true if Confluence version is greater than or equals to versionStr
     */
    private static boolean isVersionAtLeast(String versionStr) {
        String[] current = getVersionNumber().split("\\.");
        String[] wanted = versionStr.split("\\.");
        // Compare part by part up to the longer length; a missing part counts as 0, so "8.8"
        // equals "8.8.0" and 8.10 is newer than 8.9 (10 > 9), which a plain string comparison
        // would get wrong.
        for (int i = 0; i < Math.max(current.length, wanted.length); i++) {
            int diff = versionPart(current, i) - versionPart(wanted, i);
            if (diff != 0) {
                return diff > 0;
            }
        }
        // All parts are equal, so the current version meets the minimum exactly.
        return true;
    }

    // Numeric value of the leading digits of a version part; missing or non-numeric parts count as 0
    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Keep only the leading digits of a part and drop everything after the first non-digit, so
        // "8-beta" counts as 8 and "rc1" counts as 0.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String getVersionNumber() {
        return GeneralUtil.getVersionNumber();
    }
}
