/*
 * Takes part in the cloud migration of this app: it gives the migration platform its server and
 * cloud keys and the data scopes it needs. Once core product data is migrated, it sends a small
 * JSON status record. onStartAppMigration gets the support entitlement number from the license
 * manager through getServerPluginSEN and writes the record to the gateway's app-data stream for
 * the transfer. getCloudAppKey reads the installed plugin's version from the plugin accessor to
 * choose between the production and development cloud keys. Failures in both paths are logged, not
 * thrown.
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

    private static final Logger LOGGER = LoggerFactory.getLogger(CopyPageTreeAppCloudMigrationListener.class);

    /**
     * The server key and the production cloud key are the same string, so a production install
     * maps to the same key in the cloud; only the development key differs.
     */
    private static final String SERVER_APP_KEY = "com.nurago.confluence.plugins.treecopy";
    private static final String CLOUD_PRODUCTION_APP_KEY = "com.nurago.confluence.plugins.treecopy";
    private static final String CLOUD_DEVELOPMENT_APP_KEY = "com.nurago.confluence.plugins.treecopy-d";

    private final PluginAccessor pluginAccessor;
    private final PluginLicenseManager pluginLicenseManager;

    public CopyPageTreeAppCloudMigrationListener(PluginAccessor pluginAccessor,
                                                 PluginLicenseManager pluginLicenseManager) {
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails) {

        LOGGER.info("Core product migration is complete.  Copy Page Tree app migration beginning: write message for Cloud analytics.");

        try {

            // Yields JSON of the form
            // {"cmaHostInfo":{"origin":"Server","migrationStatus":"done","originSEN":...}}.
            // Because these are HashMaps, the key order in the payload is not guaranteed.
            Map<String, String> migrationHostInfoMap = new HashMap<>();
            migrationHostInfoMap.put("origin", "Server");
            migrationHostInfoMap.put("migrationStatus", "done");

            // This is an empty string when there is no license or no entitlement number, so the
            // originSEN key is always present.
            String serverPluginSEN = getServerPluginSEN();
            migrationHostInfoMap.put("originSEN", serverPluginSEN);

            Map<String, Map<String, String>> migrationPayloadMap = new HashMap<>();
            migrationPayloadMap.put("cmaHostInfo", migrationHostInfoMap);

            Gson gson = new Gson();
            String jsonPayload = gson.toJson(migrationPayloadMap);

            LOGGER.debug("Copy Page Tree app migration payload {}", jsonPayload);

            // The payload is written as UTF-8 bytes to the stream opened for this transfer, and
            // try-with-resources closes the stream even if write throws.
            try (OutputStream migrationStream = gateway.createAppData(transferId)) {
                migrationStream.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            }

        } catch (IOException e) {
            // Both catches only log, so a failed payload write never propagates to the caller.
            LOGGER.error("IO error writing Copy Page Tree migration files to the cloud", e);
        } catch (Exception e) {
            LOGGER.error("Error writing Copy Page Tree migration files to the cloud", e);
        }
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        LOGGER.debug("Copy Page Tree app migration getDataAccessScopes callback.");
        return Stream.of(AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }


    @Override
    public String getServerAppKey() {
        return SERVER_APP_KEY;
    }

    @Override
    public String getCloudAppKey() {
        // Starts at the production key and switches only when a version is read and judged
        // non-production. A missing plugin, missing plugin info or any exception leaves the
        // production key.
        String cloudAppKey = CLOUD_PRODUCTION_APP_KEY;

        try {
            Plugin serverPlugin = pluginAccessor.getPlugin(SERVER_APP_KEY);
            if (serverPlugin != null) {
                PluginInformation serverPluginInfo = serverPlugin.getPluginInformation();
                if (serverPluginInfo != null) {
                    String serverPluginVersion = serverPluginInfo.getVersion();

                    if (serverPluginVersion == null) {
                        LOGGER.error("Plugin info has a null version.");
                    }

                    //only a plain x.y.z version is a production version, anything else uses the development key
                    if (serverPluginVersion == null || !serverPluginVersion.matches("\\d*\\.\\d*\\.\\d*")) {
                        cloudAppKey = CLOUD_DEVELOPMENT_APP_KEY;
                        LOGGER.warn("Plugin version is a dev version: {}", serverPluginVersion);  //for development versions
                    } else {
                        LOGGER.warn("Plugin version is a production version: {}", serverPluginVersion != null ? serverPluginVersion : "null"); //for production versions
                    }
                } else {
                    LOGGER.error("NULL server plugin info for key: {}", SERVER_APP_KEY);
                }
            } else {
                LOGGER.error("NULL server plugin for key: {}", SERVER_APP_KEY);
            }
        } catch (Exception e) {
            LOGGER.error("Failure inspecting Copy Page Tree plugin version, defaulting to production app key: {}",
                    cloudAppKey, e);
        }

        return cloudAppKey;
    }

    private String getServerPluginSEN() {
        String serverPluginSEN = "";

        Option<PluginLicense> pluginLicenseOpt = pluginLicenseManager.getLicense();
        if (pluginLicenseOpt != null) {
            // Each Option level is unwrapped with a null check and a default, so a missing level
            // at any point leaves the empty string.
            PluginLicense pluginLicense = pluginLicenseOpt.getOrElse((PluginLicense)null);
            if (pluginLicense != null) {
                Option<String> serverPluginSENOpt = pluginLicense.getSupportEntitlementNumber();
                if (serverPluginSENOpt != null) {
                    serverPluginSEN = serverPluginSENOpt.getOrElse("");
                }
            }
        }

        return serverPluginSEN;
    }

}
