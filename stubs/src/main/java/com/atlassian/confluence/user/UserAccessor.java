/* Stand-in for the host API com.atlassian.confluence.user.UserAccessor. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getUserByKey(UserKey key);

    ConfluenceUserPreferences getUserPreferences(ConfluenceUser user);
}
