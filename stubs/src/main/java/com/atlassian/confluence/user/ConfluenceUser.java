/* Stand-in for the host API com.atlassian.confluence.user.ConfluenceUser. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface ConfluenceUser {
    String getName();

    String getFullName();

    UserKey getKey();
}
