/* Stand-in for the host API com.atlassian.upm.datacentercompatibility.HostLicenseInformation. */
package com.atlassian.upm.datacentercompatibility;

public interface HostLicenseInformation {
}
