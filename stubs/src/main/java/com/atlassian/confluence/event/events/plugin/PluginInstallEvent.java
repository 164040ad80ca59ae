/* Stand-in for the host API com.atlassian.confluence.event.events.plugin.PluginInstallEvent. */
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent {
    private final String pluginKey;

    public PluginInstallEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
