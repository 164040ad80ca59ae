/* Stand-in for the host API com.atlassian.confluence.core.persistence.ContentPermissionDao. */
package com.atlassian.confluence.core.persistence;

import com.atlassian.confluence.security.ContentPermission;

public interface ContentPermissionDao {
    void save(ContentPermission permission);
}
