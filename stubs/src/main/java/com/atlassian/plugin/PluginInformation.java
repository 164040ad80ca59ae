/* Stand-in for the host API com.atlassian.plugin.PluginInformation. */
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
