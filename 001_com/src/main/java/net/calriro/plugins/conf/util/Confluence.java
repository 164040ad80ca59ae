package net.calriro.plugins.conf.util;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static Confluence-specific helper methods
 */
public final class Confluence {

    private static final Logger LOGGER = LoggerFactory.getLogger(Confluence.class);

    /**
     * Every plugin that declares a web section with this key competes for it. Only one of them
     * should render it.
     */
    public static final String ADMIN_WEB_SECTION_KEY = "appfire-config-section";
    public static final String ADMIN_WEB_SECTION_LOCATION = "system.admin";

    private Confluence() {
    }

    /**
     * Checks to see whether this version of Confluence is at least 5.2.
     */
    public static boolean isVersionAtLeast52() {
        return isVersionAtLeast();
    }

    /**
     * Decides whether the shared configuration web section on Confluence's admin page should be shown
     * for the given plugin.
     *
     * @param pluginKey The plugin key to check the config web-section for
     * @return true if the first admin web section with the shared key belongs to the given plugin, or false otherwise.
     */
    public static boolean addAppfireConfigurationWebSection(String pluginKey) {
        // setup
        if(StringUtils.isEmpty(pluginKey)) {
            LOGGER.error("Empty/null plugin key, not adding Appfire Configuration web section");
            return false;
        }
        boolean addWebSection = false;
        try {
            // The manager is looked up by name on every call, so a missing component is logged and
            // hides the section rather than failing.
            WebInterfaceManager webInterfaceManager = (WebInterfaceManager) ContainerManager.getComponent("webInterfaceManager");
            if(webInterfaceManager == null) {
                LOGGER.error("Null WebInterfaceManager, not adding Appfire Configuration web section for {}",pluginKey);
                return false;
            }
            List<WebSectionModuleDescriptor> webDescriptors = webInterfaceManager.getSections(Confluence.ADMIN_WEB_SECTION_LOCATION);
            if(webDescriptors == null) {
                LOGGER.error("Null webDescriptors, not adding Appfire Configuration web section for {}", pluginKey);
                return false;
            }
            for(WebSectionModuleDescriptor webSection : webDescriptors) {
                // Keys are compared ignoring case, and sections without a key are skipped.
                if(webSection.getKey() == null || !webSection.getKey().equalsIgnoreCase(Confluence.ADMIN_WEB_SECTION_KEY)) {
                    continue;
                }
                // the first section with the shared key decides
                if(webSection.getPluginKey() != null && webSection.getPluginKey().equalsIgnoreCase(pluginKey)) {
                    addWebSection = true;
                }
                // The loop stops at the first section with the shared key whether or not it
                // matched. As a result, at most one plugin, the first in the order returned by
                // getSections, shows the section.
                break;
            }
        } catch (Exception e) {
            // Any failure, including a failed cast of the looked-up component, hides the section.
            LOGGER.error("Error while filtering Appfire Configuration web section for plugin {}: {}", pluginKey, e);
            addWebSection = false;
        }
        if(addWebSection) {
            LOGGER.info("ADDING Appfire Configuration web section for plugin {}", pluginKey);
        } else {
            LOGGER.info("NOT adding Appfire Configuration web section for plugin {}", pluginKey);
        }
        return addWebSection;
    }

    private static boolean isVersionAtLeast() {
        String currentVersion = getVersionNumber();
        String referenceVersion = "5.2";
        // Compared part by part as numbers, so 5.10 and 10.0 are newer than 5.2; a missing or
        // non-numeric part counts as 0.
        String[] current = currentVersion.split("\\.");
        String[] reference = referenceVersion.split("\\.");
        for (int i = 0; i < reference.length; i++) {
            String digits = i < current.length ? current[i].replaceAll("\\D.*", "") : "";
            int diff = (digits.isEmpty() ? 0 : Integer.parseInt(digits)) - Integer.parseInt(reference[i]);
            if (diff != 0) {
                return diff > 0;
            }
        }
        return true;
    }

    private static String getVersionNumber() {
        return GeneralUtil.getVersionNumber();
    }

}
