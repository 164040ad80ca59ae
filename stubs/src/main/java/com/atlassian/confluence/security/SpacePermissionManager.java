/* Stand-in for the host API com.atlassian.confluence.security.SpacePermissionManager. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface SpacePermissionManager {
    boolean hasPermission(String permission, Space space, ConfluenceUser user);
}
