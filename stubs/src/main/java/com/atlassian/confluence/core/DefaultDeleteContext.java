/* Stand-in for the host API com.atlassian.confluence.core.DefaultDeleteContext. */
package com.atlassian.confluence.core;

public final class DefaultDeleteContext {
    public static final DefaultDeleteContext DEFAULT = new DefaultDeleteContext();

    private DefaultDeleteContext() {
    }
}
