/* Stand-in for the host API com.atlassian.upm.api.license.HostLicenseInformation. */
package com.atlassian.upm.api.license;

public interface HostLicenseInformation {
}
