/* Stand-in for the analytics helper org.swift.confluence.analytics.AnalyticsHelper: it sends nothing anywhere and logs each event it is handed. */
package org.swift.confluence.analytics;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsHelper.class);

    private final PluginLicenseManager pluginLicenseManager;

    public AnalyticsHelper(HostLicenseInformation hostLicenseInformation, PluginLicenseManager pluginLicenseManager,
                           ClassLoader classLoader) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    public void postAnalyticsEvent(JsonObject event) {
        LOGGER.info("Analytics event for {} (not sent): {}", pluginLicenseManager.getPluginKey(), event);
    }
}
