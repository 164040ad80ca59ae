/* Stand-in for the host API com.atlassian.sal.api.pluginsettings.PluginSettingsFactory. */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
}
