/*
 * Wraps a host User together with the UsersService that made it. Apart from the user, its name and
 * its full name, every getter passes the wrapped user back to that service, so id, time zone,
 * locale, profile URL and avatar URL are looked up on each call rather than stored.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.user.User;
import com.google.common.base.Objects;

import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

public class ArtemisUser {

    private final User user;
    private final UsersService usersService;

    /**
     * Package-private, so instances are created inside the users package, as UsersServiceImpl
     * does. The user is not null-checked here.
     */
    ArtemisUser(User user, UsersService usersService) {
        this.user = user;
        this.usersService = usersService;
    }

    public User getUser() {
        return user;
    }

    public String getUniqueUserId() {
        return usersService.getUserUniqueId(user);
    }

    public String getName() {
        return user.getName();
    }

    public String getFullName() {
        return user.getFullName();
    }

    public TimeZone getTimeZone() {
        return usersService.getUserTimeZone(user);
    }

    public Locale getLocale() {
        return usersService.getUserLocale(user);
    }

    public String getProfileUrl() {
        return usersService.getUserProfileUrl(user);
    }

    public String getAvatarUrl() {
        return usersService.getUserAvatarUrl(user);
    }

    public String getLinkHtml() {
        return getLinkHtml(this);
    }

    /**
     * Null gives the literal text "Anonymous" with no link. The full name and the profile URL are
     * HTML-escaped, the URL inside a double-quoted attribute.
     */
    public static String getLinkHtml(ArtemisUser user) {
        if (user == null)
            return "Anonymous";

        final String fullName = user.getFullName();
        final String profileUrl = user.getProfileUrl();

        // For example, the full name R&D Team becomes R&amp;D Team, so markup in a name or URL is
        // shown as text.
        return "<a href=\"" + StringEscapeUtils.escapeHtml4(profileUrl) + "\" target='_blank'>" + StringEscapeUtils.escapeHtml4(fullName) + "</a>";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtemisUser that = (ArtemisUser) o;
        // Two wrappers of the same user are equal only if they also hold an equal service.
        // hashCode uses the same two fields to stay consistent with this.
        return Objects.equal(user, that.user) &&
                Objects.equal(usersService, that.usersService);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(user, usersService);
    }

}
