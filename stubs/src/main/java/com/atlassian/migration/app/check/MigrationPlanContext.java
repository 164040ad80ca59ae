/* Stand-in for the host API com.atlassian.migration.app.check.MigrationPlanContext. */
package com.atlassian.migration.app.check;

public class MigrationPlanContext {
    private final String planId;

    public MigrationPlanContext(String planId) {
        this.planId = planId;
    }
}
