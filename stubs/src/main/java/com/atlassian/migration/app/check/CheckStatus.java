/* Stand-in for the host API com.atlassian.migration.app.check.CheckStatus. */
package com.atlassian.migration.app.check;

public enum CheckStatus {
    SUCCESS
}
