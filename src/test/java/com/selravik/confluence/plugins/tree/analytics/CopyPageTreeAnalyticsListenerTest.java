/*
 * Checks what the analytics listener sends when plugins are enabled and when a licence is
 * installed, by reading what it writes to standard error during each action.
 */
package com.selravik.confluence.plugins.tree.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import standin.HostTestCase;

class CopyPageTreeAnalyticsListenerTest extends HostTestCase {
    /**
     * Builds an enabled event for a plugin with the given key and version 1.0.0, so only the key
     * differs between cases.
     */
    private static PluginEnabledEvent enabled(String key) {
        return new PluginEnabledEvent(new Plugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return new PluginInformation("1.0.0");
            }
        });
    }

    /**
     * What the analytics helper logs while the work runs.
     */
    private static String posted(Runnable work) {
        // The previous stream is restored in finally, so a failing action does not leave later
        // output captured.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            work.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void postsTheEnabledEventForThisPluginOnlyAndTheLicenceEvent() {
        assertFalse(posted(() -> host.publish(enabled("com.example.other"))).contains("AppEnabled"));
        String enabled = posted(() -> host.publish(enabled("com.selravik.confluence.plugins.tree")));
        // Splitting with limit −1 keeps trailing empty parts, so the part count minus one is the
        // number of matches; for example "aXbX" split on X gives three parts, meaning two matches.
        // The test requires exactly one event.
        assertEquals(1, enabled.split("\"event_type\":\"AppEnabled\"", -1).length - 1, enabled);
        assertTrue(posted(() -> host.installLicence(null)).contains("\"event_type\":\"AppLicensed\""));
    }
}
