/* Stand-in for the host API com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation. */
package com.atlassian.upm.datacentercompatibility.impl;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

public class CompatibilityHostLicenseInformation implements HostLicenseInformation {
    private final com.atlassian.upm.api.license.HostLicenseInformation hostLicenseInformation;
    private final LicenseHandler licenseHandler;

    public CompatibilityHostLicenseInformation(com.atlassian.upm.api.license.HostLicenseInformation hostLicenseInformation,
                                               LicenseHandler licenseHandler) {
        this.hostLicenseInformation = hostLicenseInformation;
        this.licenseHandler = licenseHandler;
    }
}
