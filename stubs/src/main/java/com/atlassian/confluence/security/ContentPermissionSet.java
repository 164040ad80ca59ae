/* Stand-in for the host API com.atlassian.confluence.security.ContentPermissionSet: the view or edit restriction of one page. */
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final ContentEntityObject owningContent;
    private final List<ContentPermission> permissions = new CopyOnWriteArrayList<>();

    public ContentPermissionSet(String type, ContentEntityObject owningContent) {
        this.type = type;
        this.owningContent = owningContent;
    }

    public String getType() {
        return type;
    }

    public ContentEntityObject getOwningContent() {
        return owningContent;
    }

    public void addContentPermission(ContentPermission permission) {
        permission.setOwningSet(this);
        permissions.add(permission);
    }

    public boolean isEmpty() {
        return permissions.isEmpty();
    }

    @Override
    public Iterator<ContentPermission> iterator() {
        return permissions.iterator();
    }
}
