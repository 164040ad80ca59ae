/* Stand-in for the host API com.atlassian.confluence.core.TimeZone. */
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone wrapped;

    public TimeZone(java.util.TimeZone wrapped) {
        this.wrapped = wrapped;
    }
}
