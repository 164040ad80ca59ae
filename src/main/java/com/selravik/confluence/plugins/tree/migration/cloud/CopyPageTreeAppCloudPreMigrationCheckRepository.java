/*
 * Supplies the migration platform with one pre-migration check that always passes.
 * getAvailableChecks offers the single no-op check built by createNoOpCheck, and executeCheck
 * answers that check's id with SUCCESS.
 */
package com.selravik.confluence.plugins.tree.migration.cloud;

import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPageTreeAppCloudPreMigrationCheckRepository implements PreMigrationCheckRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CopyPageTreeAppCloudPreMigrationCheckRepository.class);

    private static final String NO_OP_CHECK_ID = "no-op-check";

    public CopyPageTreeAppCloudPreMigrationCheckRepository() {
    }

    /**
     *
     * @return checks
     */
    public Set<CheckSpec> getAvailableChecks() {
        HashSet<CheckSpec> checks = new HashSet<CheckSpec>();

        // If CheckSpec construction rejects its arguments, the error is logged and an empty set is
        // returned, so the platform sees no checks rather than an exception.
        try {
            checks.add(createNoOpCheck());

        } catch (IllegalArgumentException e) {
            LOGGER.error("Failure creating pre-migration checks", e);
        }

        return checks;
    }

    @Override
    public CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext) {
        CheckResult checkResult;

        // Only the id handed out by createNoOpCheck is recognized; any other id throws
        // IllegalStateException.
        switch(checkId) {
            case NO_OP_CHECK_ID:
                checkResult = new CheckResult(CheckStatus.SUCCESS);
                break;
            default:
                throw new IllegalStateException("Unknown check: " + checkId);
        }

        return checkResult;
    }


    private CheckSpec createNoOpCheck() {

        // The spec needs a resolution map even though the check never fails, so it carries one
        // placeholder entry.
        Map<String, String> emptyResolutionMap = Collections.singletonMap("unused-resolution-key",
                "Nothing was checked so there is nothing to resolve");

        return new CheckSpec(NO_OP_CHECK_ID, "General migration check",
                "This app does not need to check anything for a migration.  The app is migrated as-is.",
                emptyResolutionMap);
    }

}
