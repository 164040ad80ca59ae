/*
 * Drives the admin migration endpoint and checks the check results, the app data it both writes to
 * a file and returns, the cloud app key and scopes, and how a licence changes that data.
 */
package com.selravik.confluence.plugins.tree.migration.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.HostTestCase;
import standin.TestHost;

class CopyPageTreeAppCloudMigrationListenerTest extends HostTestCase {

    @Test
    @SuppressWarnings("unchecked")
    void migrationRunsTheChecksAndWritesTheHostInfo() throws Exception {
        // An unknown check name is reported with the exception text instead of failing the whole
        // request.
        Map<String, Object> answer = TestHost.json(host.postForm("admin", "/admin/migration", "check=unknown"));
        assertEquals(Map.of("no-op-check", "SUCCESS", "unknown", "java.lang.IllegalStateException: Unknown check: unknown"), answer.get("checks"));
        assertEquals("{\"cmaHostInfo\":{\"origin\":\"Server\",\"originSEN\":\"\",\"migrationStatus\":\"done\"}}", answer.get("appData"));
        assertEquals(answer.get("appData"), Files.readString(Path.of((String) answer.get("file"))));
        assertEquals("com.nurago.confluence.plugins.treecopy", answer.get("cloudAppKey"));
        assertEquals(4, ((List<String>) answer.get("accessScopes")).size());

        host.installLicence(null);
        Map<String, Object> licensed = TestHost.json(host.postForm("admin", "/admin/migration", ""));
        // After a licence is installed, its support entitlement number fills originSEN, which is
        // empty without one.
        assertEquals("{\"cmaHostInfo\":{\"origin\":\"Server\",\"originSEN\":\"SEN-42\",\"migrationStatus\":\"done\"}}", licensed.get("appData"));
        // Only an administrator may run the migration.
        assertEquals(403, host.postForm("eddie", "/admin/migration", "").status());
    }
}
