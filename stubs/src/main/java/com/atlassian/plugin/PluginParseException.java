/* Stand-in for the host API com.atlassian.plugin.PluginParseException. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
