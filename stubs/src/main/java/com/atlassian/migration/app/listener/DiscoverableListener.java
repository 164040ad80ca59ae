/* Stand-in for the host API com.atlassian.migration.app.listener.DiscoverableListener. */
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.Set;

public interface DiscoverableListener {
    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);

    Set<AccessScope> getDataAccessScopes();

    String getServerAppKey();

    String getCloudAppKey();
}
