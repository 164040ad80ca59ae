/* Stand-in for the host API com.atlassian.user.Group. */
package com.atlassian.user;

public interface Group {
    String getName();
}
