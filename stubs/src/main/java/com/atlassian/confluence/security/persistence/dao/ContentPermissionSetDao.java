/* Stand-in for the host API com.atlassian.confluence.security.persistence.dao.ContentPermissionSetDao. */
package com.atlassian.confluence.security.persistence.dao;

import com.atlassian.confluence.security.ContentPermissionSet;

public interface ContentPermissionSetDao {
    void save(ContentPermissionSet permissionSet);
}
