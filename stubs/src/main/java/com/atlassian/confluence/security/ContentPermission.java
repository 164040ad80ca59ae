/* Stand-in for the host API com.atlassian.confluence.security.ContentPermission: one user or group named in a page's view or edit restriction. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public class ContentPermission {
    private final String type;
    private final ConfluenceUser userSubject;
    private final String groupName;
    private ContentPermissionSet owningSet;

    private ContentPermission(String type, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, groupName);
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    public String getType() {
        return type;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroupName() {
        return groupName;
    }

    public ContentPermissionSet getOwningSet() {
        return owningSet;
    }

    void setOwningSet(ContentPermissionSet owningSet) {
        this.owningSet = owningSet;
    }
}
