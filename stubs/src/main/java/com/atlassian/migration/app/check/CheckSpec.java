/* Stand-in for the host API com.atlassian.migration.app.check.CheckSpec. */
package com.atlassian.migration.app.check;

import java.util.Map;

public class CheckSpec {
    private final String checkId;
    private final String title;
    private final String description;
    private final Map<String, String> stepsToResolve;

    public CheckSpec(String checkId, String title, String description, Map<String, String> stepsToResolve) {
        this.checkId = checkId;
        this.title = title;
        this.description = description;
        this.stepsToResolve = stepsToResolve;
    }

    public String getCheckId() {
        return checkId;
    }
}
