/* Stand-in host: its users and groups from the seed, their locale and preferences. */
package standin;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleInfo;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Directory implements UserAccessor, UserManager, GroupManager, LocaleManager {
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    void addUser(User user) {
        users.put(user.getName(), user);
    }

    void addGroup(String name) {
        groups.putIfAbsent(name, () -> name);
    }

    /**
     * The user with that name and password, or null.
     */
    User authenticate(String name, String password) {
        User user = users.get(name);
        return user != null && user.hasPassword(password) ? user : null;
    }

    boolean isMember(ConfluenceUser user, String group) {
        User known = user == null ? null : users.get(user.getName());
        return known != null && known.isMember(group);
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        return key == null ? null : users.get(key.getStringValue());
    }

    @Override
    public ConfluenceUserPreferences getUserPreferences(ConfluenceUser user) {
        // Ignores the user and gives the JVM's default time zone, unlike Confluence, which reads
        // the preferences stored for that user.
        return new ConfluenceUserPreferences(new TimeZone(java.util.TimeZone.getDefault()));
    }

    @Override
    public UserProfile getUserProfile(UserKey key) {
        return getUserByKey(key) == null ? null : () -> null;
    }

    @Override
    public boolean isAdmin(UserKey key) {
        User user = key == null ? null : users.get(key.getStringValue());
        return user != null && user.isAdmin();
    }

    @Override
    public Group getGroup(String name) {
        return name == null ? null : groups.get(name);
    }

    @Override
    public boolean hasMembership(Group group, ConfluenceUser user) {
        return group != null && isMember(user, group.getName());
    }

    @Override
    public LocaleInfo getLocaleInfo(ConfluenceUser user) {
        return new LocaleInfo(getLocale(user));
    }

    @Override
    public Locale getLocale(ConfluenceUser user) {
        // Every user gets English here, whereas Confluence gives the locale the user chose or else
        // the site's default.
        return Locale.ENGLISH;
    }
}
