/* Stand-in for the host API com.atlassian.migration.app.check.CheckResult. */
package com.atlassian.migration.app.check;

public class CheckResult {
    private final CheckStatus status;

    public CheckResult(CheckStatus status) {
        this.status = status;
    }

    public CheckStatus getStatus() {
        return status;
    }
}
