/* Stand-in host: space permissions from the seed, narrowed by the view and edit restrictions of pages. */
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Permissions implements PermissionManager, SpacePermissionManager {
    private final Directory directory;
    /** Space key to "user:NAME" or "group:NAME" to the permissions granted. */
    private final Map<String, Map<String, Set<String>>> grants = new ConcurrentHashMap<>();

    Permissions(Directory directory) {
        this.directory = directory;
    }

    void grant(String spaceKey, String subject, Set<String> permissions) {
        grants.computeIfAbsent(spaceKey, key -> new ConcurrentHashMap<>()).put(subject, permissions);
    }

    @Override
    public boolean hasPermission(String permission, Space space, ConfluenceUser user) {
        // A null user, which is how an anonymous visitor comes in, is refused here before any
        // grant is read; Confluence gives anonymous visitors whatever space permissions the space
        // grants to anonymous access.
        if (user == null || space == null) {
            return false;
        }
        for (Map.Entry<String, Set<String>> grant : grants.getOrDefault(space.getKey(), Map.of()).entrySet()) {
            if (grant.getValue().contains(permission) && isSubject(grant.getKey(), user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * View needs VIEWSPACE and a place in every view restriction of the page and its ancestors;
     * edit and remove also need EDITSPACE or REMOVEPAGE and a place in the page's edit restriction.
     */
    @Override
    public boolean hasPermission(ConfluenceUser user, Permission permission, Object target) {
        if (!(target instanceof AbstractPage page) || !hasPermission("VIEWSPACE", page.getSpace(), user)) {
            return false;
        }
        for (AbstractPage level = page; level != null; level = level instanceof Page p ? p.getParent() : null) {
            if (!isListed(level.getContentPermissionSet("View"), user)) {
                return false;
            }
        }
        return switch (permission) {
            case VIEW -> true;
            case EDIT -> hasPermission("EDITSPACE", page.getSpace(), user) && isListed(page.getContentPermissionSet("Edit"), user);
            case REMOVE -> hasPermission("REMOVEPAGE", page.getSpace(), user) && isListed(page.getContentPermissionSet("Edit"), user);
        };
    }

    @Override
    public boolean hasCreatePermission(ConfluenceUser user, Object container, Object toCreate) {
        // The kind of content to create is ignored, so a blog post needs EDITSPACE just as a page
        // does; Confluence checks by type and asks EDITBLOG for blog posts.
        return container instanceof Space space && hasPermission("EDITSPACE", space, user);
    }

    /**
     * An absent or empty restriction lists everyone.
     */
    private boolean isListed(ContentPermissionSet restriction, ConfluenceUser user) {
        if (restriction == null || restriction.isEmpty()) {
            return true;
        }
        for (ContentPermission permission : restriction) {
            if (permission.isUserPermission() ? permission.getUserSubject().getName().equals(user.getName())
                    : directory.isMember(user, permission.getGroupName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isSubject(String subject, ConfluenceUser user) {
        return subject.equals("user:" + user.getName())
                || subject.startsWith("group:") && directory.isMember(user, subject.substring("group:".length()));
    }
}
