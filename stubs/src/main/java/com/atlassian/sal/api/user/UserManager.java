/* Stand-in for the host API com.atlassian.sal.api.user.UserManager. */
package com.atlassian.sal.api.user;

public interface UserManager {
    UserProfile getUserProfile(UserKey key);

    boolean isAdmin(UserKey key);
}
