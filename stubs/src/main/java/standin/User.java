/* Stand-in host: a user of the seed, who signs in with HTTP Basic. */
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.util.Set;

public final class User implements ConfluenceUser {
    private final String name;
    private final String fullName;
    private final String password;
    private final boolean admin;
    private final Set<String> groups;

    User(String name, String fullName, String password, boolean admin, Set<String> groups) {
        this.name = name;
        this.fullName = fullName;
        this.password = password;
        this.admin = admin;
        this.groups = groups;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    /**
     * The key here is the user name itself; Confluence gives each user a generated key that stays
     * the same when the name changes.
     */
    @Override
    public UserKey getKey() {
        return new UserKey(name);
    }

    boolean isAdmin() {
        return admin;
    }

    boolean hasPassword(String candidate) {
        return password.equals(candidate);
    }

    boolean isMember(String group) {
        return groups.contains(group);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
