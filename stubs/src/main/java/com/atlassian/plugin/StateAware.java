/* Stand-in for the host API com.atlassian.plugin.StateAware. */
package com.atlassian.plugin;

public interface StateAware {
    void enabled();

    void disabled();
}
