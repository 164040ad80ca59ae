/* Stand-in for the host API com.atlassian.migration.app.AccessScope. */
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
