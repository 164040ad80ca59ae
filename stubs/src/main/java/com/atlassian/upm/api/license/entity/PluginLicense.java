/* Stand-in for the host API com.atlassian.upm.api.license.entity.PluginLicense. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    Option<String> getSupportEntitlementNumber();
}
