/* Stand-in for the host API com.atlassian.sal.api.license.LicenseHandler. */
package com.atlassian.sal.api.license;

public interface LicenseHandler {
}
