/* Stand-in for the host API com.atlassian.core.db.JDBCUtils. */
package com.atlassian.core.db;

import org.slf4j.LoggerFactory;

public final class JDBCUtils {
    private JDBCUtils() {
    }

    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            LoggerFactory.getLogger(JDBCUtils.class).warn("Could not close {}", closeable, e);
        }
    }
}
