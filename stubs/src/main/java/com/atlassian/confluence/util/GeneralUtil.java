/* Stand-in for the host API com.atlassian.confluence.util.GeneralUtil: the host's settings and version. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.spring.container.ContainerManager;

public final class GeneralUtil {
    /**
     * The version of the host that this stand-in imitates.
     */
    private static final String VERSION_NUMBER = "10.0.0";

    private GeneralUtil() {
    }

    public static Settings getGlobalSettings() {
        return (Settings) ContainerManager.getComponent("globalSettings");
    }

    public static String getVersionNumber() {
        return VERSION_NUMBER;
    }
}
