/* Stand-in for the host API com.atlassian.upm.api.license.event.PluginLicenseAddedEvent. */
package com.atlassian.upm.api.license.event;

import com.atlassian.upm.api.license.entity.PluginLicense;

public class PluginLicenseAddedEvent {
    private final PluginLicense license;

    public PluginLicenseAddedEvent(PluginLicense license) {
        this.license = license;
    }

    public PluginLicense getLicense() {
        return license;
    }
}
