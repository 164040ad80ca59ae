/* Stand-in for the host API com.atlassian.migration.app.check.PreMigrationCheckRepository. */
package com.atlassian.migration.app.check;

import java.util.Set;

public interface PreMigrationCheckRepository {
    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext context);
}
