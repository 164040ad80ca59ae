/* Stand-in for the host API com.atlassian.upm.api.license.PluginLicenseEventRegistry. */
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
