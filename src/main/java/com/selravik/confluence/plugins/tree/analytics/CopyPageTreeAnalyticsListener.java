/*
 * Posts analytics events for this app's lifecycle: ENABLE when the plugin with this app's key is
 * enabled, LICENSE when a plugin license is added, and DISABLE when Spring destroys the bean. The
 * constructor subscribes the instance to both the event publisher and the UPM license event
 * registry. It also builds one AnalyticsHelper from host and plugin license information, and all
 * three handlers share that helper. destroy posts first and then unsubscribes from both sources.
 */
package com.selravik.confluence.plugins.tree.analytics;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.selravik.confluence.plugins.tree.Util;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.swift.confluence.analytics.AnalyticsHelper;

@Component
public class CopyPageTreeAnalyticsListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(CopyPageTreeAnalyticsListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    protected final PluginLicenseManager licenseManager;
    private final HostLicenseInformation hostLicenseInformation;
    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final AnalyticsHelper analyticsHelper;

    @Inject
    public CopyPageTreeAnalyticsListener(EventPublisher eventPublisher, PluginLicenseManager licenseManager,
                                         com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                                         LicenseHandler licenseHandler,PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.eventPublisher = eventPublisher;
        // Registering in the constructor ties the subscription to the bean's lifetime, and destroy
        // is the matching place that removes it.
        this.eventPublisher.register(this);
        this.licenseManager = licenseManager;
    	this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.pluginLicenseEventRegistry.register(this);
        // Combines the UPM host license information with the SAL license handler into the single
        // HostLicenseInformation that the helper reads.
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
        this.analyticsHelper = new AnalyticsHelper(hostLicenseInformation,licenseManager,
                CopyPageTreeLifecycleListener.class.getClassLoader());
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
    	log.info("plugin enable called");
        Plugin thisPlugin = event.getPlugin();
        try {
            // Enable events arrive for every plugin in the system, so only the one whose key
            // matches this app's, ignoring case, produces an ENABLE event.
            if (thisPlugin.getKey().equalsIgnoreCase("com.selravik.confluence.plugins.tree")) {
                analyticsHelper.postAnalyticsEvent(Util.buildEvent(AmplitudeEvent.ENABLE.getValue()));
            }
        } catch (Exception e) {
            // A failure in the key check or in posting is logged by its message alone and is not
            // rethrown to whatever dispatched the event.
            log.error("Error in Analytics Listener : {}", e.getMessage());
        }
    }
 
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    public void destroy() throws Exception {
        // The bean is destroyed whenever the plugin is disabled (an uninstall disables it first),
        // so the DISABLE event is posted, before unregistering. If posting throws, neither
        // unregister call runs.
        analyticsHelper.postAnalyticsEvent(Util.buildEvent(AmplitudeEvent.DISABLE.getValue()));

        log.info("destroy called");
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

	/**
	 * Posts LICENSE for each PluginLicenseAddedEvent received through the license event registry;
	 * unlike onPluginEnabled, an exception from posting is not caught here and leaves the method.
	 */
	@EventListener
	public void onEvent(PluginLicenseAddedEvent event) {
		log.info("license added called");
		analyticsHelper.postAnalyticsEvent(Util.buildEvent(AmplitudeEvent.LICENSE.getValue()));
	}

}
