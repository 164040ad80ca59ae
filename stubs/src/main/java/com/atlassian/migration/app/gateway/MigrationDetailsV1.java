/* Stand-in for the host API com.atlassian.migration.app.gateway.MigrationDetailsV1. */
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {
    private final String migrationId;

    public MigrationDetailsV1(String migrationId) {
        this.migrationId = migrationId;
    }
}
