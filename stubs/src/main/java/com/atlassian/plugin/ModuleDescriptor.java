/* Stand-in for the host API com.atlassian.plugin.ModuleDescriptor. */
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    String getKey();

    String getPluginKey();
}
