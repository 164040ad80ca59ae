/*
 * Posts an INSTALL analytics event each time it handles a Confluence PluginInstallEvent. The
 * constructor builds an AnalyticsHelper from the plugin license manager and host license
 * information, and handleEvent uses that helper for every event.
 */
package com.selravik.confluence.plugins.tree.analytics;

import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.selravik.confluence.plugins.tree.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.swift.confluence.analytics.AnalyticsHelper;

public class CopyPageTreeLifecycleListener {
    private static final Logger log = LoggerFactory.getLogger(CopyPageTreeLifecycleListener.class);

    protected final PluginLicenseManager pluginLicenseManager;
    private final HostLicenseInformation hostLicenseInformation;
    private final AnalyticsHelper analyticsHelper;

    public CopyPageTreeLifecycleListener( PluginLicenseManager pluginLicenseManager,
                                         com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                         LicenseHandler licenseHandler, PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.pluginLicenseManager = pluginLicenseManager;
        // Combines the UPM host license information with the SAL license handler into one
        // HostLicenseInformation, which the helper then reads.
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        this.analyticsHelper =new AnalyticsHelper(hostLicenseInformation,pluginLicenseManager,
                                                    CopyPageTreeLifecycleListener.class.getClassLoader());
    }

    @EventListener
    public void handleEvent(PluginInstallEvent event) {

    	log.info("Handling plugin events");
        if (event instanceof PluginInstallEvent) {
            log.info("GOT INSIDE INSTALL EVENT");
            analyticsHelper.postAnalyticsEvent(Util.buildEvent(AmplitudeEvent.INSTALL.getValue()));
        }

    }

}
