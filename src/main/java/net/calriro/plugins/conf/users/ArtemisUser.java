/*
 * Wraps a ConfluenceUser together with the UsersService that resolves its derived attributes, so
 * callers carry one object instead of a user plus a service. Only getUser, getName and getFullName
 * read the wrapped user directly; the id, time zone, locale, profile URL and avatar URL are asked
 * of the service on every call and never cached. The constructor is package-private, so instances
 * come from this package, such as from UsersServiceImpl's getArtemisUser and validate methods.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.common.base.Objects;

import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

public class ArtemisUser {
    private final ConfluenceUser user;
    private final UsersService usersService;

    ArtemisUser(ConfluenceUser user, UsersService usersService) {
        this.user = user;
        this.usersService = usersService;
    }


    /**
     * Returns "Anonymous" for a null user. The full name and the profile URL are HTML-escaped,
     * the URL inside a double-quoted attribute.
     */
    public static String getLinkHtml(ArtemisUser user) {
        if (user == null) {
            return "Anonymous";
        }

        String fullName = user.getFullName();
        String profileUrl = user.getProfileUrl();
        return "<a href=\"" + StringEscapeUtils.escapeHtml4(profileUrl) + "\" target='_blank'>" + StringEscapeUtils.escapeHtml4(fullName) + "</a>";
    }


    public ConfluenceUser getUser() {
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

    /**
     * The instance form never yields "Anonymous", because this is never null; only the static form
     * handles a missing user.
     */
    public String getLinkHtml() {
        return ArtemisUser.getLinkHtml(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ArtemisUser that = (ArtemisUser) o;
        // Both the user and the service must match, so two wrappers of the same user built by
        // different service instances are unequal and hash differently.
        return Objects.equal(user, that.user) && Objects.equal(usersService, that.usersService);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(user, usersService);
    }

}
