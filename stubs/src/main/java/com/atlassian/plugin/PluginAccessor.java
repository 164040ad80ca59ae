/* Stand-in for the host API com.atlassian.plugin.PluginAccessor. */
package com.atlassian.plugin;

public interface PluginAccessor {
    /**
     * The installed plugin with that key, or null.
     */
    Plugin getPlugin(String key);
}
