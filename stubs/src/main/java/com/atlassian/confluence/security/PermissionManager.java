/* Stand-in for the host API com.atlassian.confluence.security.PermissionManager. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
    /**
     * False for a null target.
     */
    boolean hasPermission(ConfluenceUser user, Permission permission, Object target);

    boolean hasCreatePermission(ConfluenceUser user, Object container, Object toCreate);
}
