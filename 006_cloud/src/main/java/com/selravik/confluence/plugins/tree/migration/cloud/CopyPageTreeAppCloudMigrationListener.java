/*
 * Connects the app to the Atlassian cloud migration process. The migration framework asks this
 * listener for the server and cloud app keys and the data access scopes, then calls
 * onStartAppMigration for a transfer. That callback builds a small JSON record holding the origin,
 * a done status and the license SEN, and writes it as app data for the transfer. The cloud key is
 * picked by checking the installed server plugin's version, and the SEN is read from the plugin
 * license. Both lookups fall back to defaults instead of throwing.
 */
package com.selravik.confluence.plugins.tree.migration.cloud;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPageTreeAppCloudMigrationListener implements DiscoverableListener {
    private final static Logger LOGGER = LoggerFactory.getLogger(CopyPageTreeAppCloudMigrationListener.class);

    //
    // These are embedded properties so would need to be rebuilt and redeployed if our Server plugin app key ever changed.
    //
    private final static String SERVER_APP_KEY = "com.nurago.confluence.plugins.treecopy";
    /**
     * The production cloud key is the same as the server key. Only development builds get the
     * separate key chosen in getCloudAppKey.
     */
    private final static String CLOUD_PRODUCTION_APP_KEY = "com.nurago.confluence.plugins.treecopy";
    private final static String CLOUD_DEVELOPMENT_APP_KEY = "com.nurago.confluence.plugins.treecopy-d";
    
    /**
     * Used only by getCloudAppKey, to look up the installed server plugin by SERVER_APP_KEY.
     */
    private final PluginAccessor pluginAccessor;
    /**
     * Source of the SEN sent in the migration payload.
     */
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * @param pluginAccessor Available services
     * @param pluginLicenseManager Access to the licensing information
     */
    public CopyPageTreeAppCloudMigrationListener(PluginAccessor pluginAccessor,
                                                 PluginLicenseManager pluginLicenseManager) {
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * Send analytics information from the server instance to the cloud instance.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway appCloudMigrationGateway, String transferId, MigrationDetailsV1 migrationDetailsV1) {
        LOGGER.info("Core product migration is complete.  Copy Page Tree app migration beginning: write message for Cloud analytics.");

        // Create migration payload used to write migration details to the Cloud analytics environment
        try {
            Map<String, String> migrationHostInfoMap = new HashMap<>();
            migrationHostInfoMap.put("origin", "Server");
            migrationHostInfoMap.put("migrationStatus", "done");
            // This is an empty string when no license or SEN is present, so the payload still
            // carries an originSEN entry.
            final String serverPluginSEN = this.getServerPluginSEN();
            migrationHostInfoMap.put("originSEN", serverPluginSEN);
            Map<String, Map<String, String>> migrationPayloadMap = new HashMap<>();
            migrationPayloadMap.put("cmaHostInfo", migrationHostInfoMap);
            Gson gson = new Gson();
            // This produces
            // {"cmaHostInfo":{"origin":"Server","migrationStatus":"done","originSEN":"<SEN>"}}.
            // Because HashMap is used, the order of keys in the JSON is not fixed.
            String jsonPayload = gson.toJson(migrationPayloadMap);
            LOGGER.debug("Copy Page Tree app migration payload {}", jsonPayload);
            // Try-with-resources closes the gateway stream whether or not the write succeeds.
            try (OutputStream migrationStream = appCloudMigrationGateway.createAppData(transferId)) {
                migrationStream.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ioException) {
            LOGGER.error("IO error writing Copy Page Tree migration files to the cloud", ioException);
        } catch (Exception exception) {
            LOGGER.error("Error writing Copy Page Tree migration files to the cloud", exception);
        }
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        LOGGER.debug("Copy Page Tree app migration getDataAccessScopes callback.");
        // Each call builds and returns a new mutable HashSet holding these four scopes.
        return Stream.of(
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT
        ).collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public String getServerAppKey() {
        return SERVER_APP_KEY;
    }

    @Override
    public String getCloudAppKey() {
       
        // Production is the default. A missing plugin, missing plugin information, a null version
        // or any exception during the lookup leaves this value unchanged.
        String cloudAppKey = CLOUD_PRODUCTION_APP_KEY;
        try {
            final Plugin serverPlugin = this.pluginAccessor.getPlugin(SERVER_APP_KEY);
            if (serverPlugin != null) {
                PluginInformation serverPluginInfo = serverPlugin.getPluginInformation();
                if (serverPluginInfo != null) {
                    String serverPluginVersion = serverPluginInfo.getVersion();
                    if (serverPluginVersion != null) {
                        // The match is case-sensitive. For example, "2.1.0-SNAPSHOT" or
                        // "3.0-develop" selects the development key, while "2.1.0" or
                        // "2.1.0-snapshot" keeps the production key.
                        if (serverPluginVersion.contains("develop") || serverPluginVersion.contains("SNAPSHOT")) {
                            cloudAppKey =  CLOUD_DEVELOPMENT_APP_KEY;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            // The catch only logs. The method still returns the production key, or the development
            // key if it was already assigned before the failure.
            LOGGER.error("Failure inspecting Copy Page Tree plugin version, defaulting to production app key: {}", cloudAppKey, exception);
        }
        
        return cloudAppKey;
    }

    /**
     * Reads the SEN number being migrated from the plugin license.  May be empty if
     * the license isn't found or isn't properly set in the server environment.
     * @return String representing SEN number, may be empty.
     */
    private String getServerPluginSEN() {
        String serverPluginSEN = "";
        final Option<PluginLicense> pluginLicenseOpt = this.pluginLicenseManager.getLicense();
        if (pluginLicenseOpt != null) {
            // getOrElse(null) turns an empty Option into null, which the next check handles.
            final PluginLicense pluginLicense = pluginLicenseOpt.getOrElse((PluginLicense)null);
            if (pluginLicense != null) {
                final Option<String> serverPluginSENOpt = pluginLicense.getSupportEntitlementNumber();
                if (serverPluginSENOpt != null) {
                    // If the license carries no entitlement number, the SEN stays an empty string.
                    serverPluginSEN = serverPluginSENOpt.getOrElse("");
                }
            }
        }
        return serverPluginSEN;
    }

}
