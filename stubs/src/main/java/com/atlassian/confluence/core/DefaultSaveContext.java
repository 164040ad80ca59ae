/* Stand-in for the host API com.atlassian.confluence.core.DefaultSaveContext. */
package com.atlassian.confluence.core;

public final class DefaultSaveContext {
    public static final DefaultSaveContext DEFAULT = new DefaultSaveContext();

    private DefaultSaveContext() {
    }
}
