/* Stand-in for the host API com.atlassian.confluence.security.Permission. */
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, REMOVE
}
