/* Stand-in for the host API com.atlassian.migration.app.gateway.AppCloudMigrationGateway. */
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;

public interface AppCloudMigrationGateway {
    OutputStream createAppData(String transferId);
}
