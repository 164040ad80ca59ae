/* Stand-in for the host API com.atlassian.plugin.Plugin. */
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
