/*
 * Implements UsersService on the host's user accessor, SAL user manager, locale manager and i18n
 * resolver. The current user is read from Confluence's authenticated-user thread local, which is
 * null for an anonymous request. Unique ids are user key strings: lookups wrap them in a UserKey
 * and getUserUniqueId unwraps them. Every ArtemisUser created here holds this instance as its
 * service.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleInfo;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;

import java.net.URI;
import java.util.Locale;

public class UsersServiceImpl implements UsersService {

    private final static String UNKNOWN_USER_NAME = "Unknown";

    private UserManager userManager;
    private UserAccessor userAccessor;
    private LocaleManager localeManager;
    private I18nResolver i18nResolver;

    public UsersServiceImpl(UserManager userManager, UserAccessor userAccessor, LocaleManager localeManager, I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.localeManager = localeManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public User getUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    @Override
    public User getUserByName(String userName) {
        return userAccessor.getUserByName(userName);
    }

    @Override
    public User getUserByUniqueId(final String uniqueUserId) {
        return userAccessor.getUserByKey(new UserKey(uniqueUserId));
    }

    @Override
    public String getUserFullNameByUniqueId(final String uniqueUserId) {
        // Falls back to the fixed text Unknown instead of null when no user has the key, so
        // callers can print the result directly.
        final User user = getUserByUniqueId(uniqueUserId);
        if (user != null)
            return user.getFullName();

        return UNKNOWN_USER_NAME;
    }

    @Override
    public TimeZone getUserTimeZone(final User user) {
        // The user must be non-null. The time zone comes from that user's Confluence preferences.
        return userAccessor.getConfluenceUserPreferences(user).getTimeZone();
    }

    @Override
    public Locale getUserLocale() {
        // Uses the locale the current user has selected. This is the locale both validate methods
        // put into their error messages.
        final User appUser = getUser();
        final LocaleInfo localeInfo = localeManager.getLocaleInfo(appUser);
        return localeInfo.getSelectedLocale();
    }

    @Override
    public Locale getUserLocale(final User user) {
        // Unlike the no-argument form, this asks the locale manager for the given user's locale
        // directly instead of reading the selected locale from LocaleInfo.
        return localeManager.getLocale(user);
    }

    @Override
    public String getUserProfileUrl(User user) {
        // Built from the global base URL and the login name, so base B and name jdoe give
        // B/display/~jdoe. The user must not be null.
        return GeneralUtil.getGlobalSettings().getBaseUrl() + "/display/~" + user.getName();
    }

    @Override
    public String getUserAvatarUrl(User user) {
        // Goes through getUserProfile, so the user must be a ConfluenceUser. When the profile has
        // no picture URI, the fixed relative default.svg path is returned.
        final URI uri = getUserProfile(user).getProfilePictureUri();
        if (uri == null)
            return "/images/icons/profilepics/default.svg";

        return uri.toString();
    }

    @Override
    public String getUserUniqueId(User user) {
        // Precondition: the user must be a ConfluenceUser, or the cast throws ClassCastException.
        // The id is the string form of its user key.
        final ConfluenceUser confluenceUser = (ConfluenceUser) user;
        return confluenceUser.getKey().getStringValue();
    }

    @Override
    public ArtemisUser getArtemisUser() {
        return getArtemisUser(getUser());
    }

    @Override
    public ArtemisUser getArtemisUser(final User user) {
        // Null in gives null out, so getArtemisUser() returns null for an anonymous request and
        // the String overload returns null for an unknown key.
        if (user == null)
            return null;

        return new ArtemisUser(user, this);
    }

    @Override
    public ArtemisUser getArtemisUser(final String uniqueUserId) {
        return getArtemisUser(getUserByUniqueId(uniqueUserId));
    }

    @Override
    public UserProfile getUserProfile(final User user) {
        return getUserProfile(getUserUniqueId(user));
    }

    @Override
    public UserProfile getUserProfile(final String userUniqueId) {
        // A null id returns null before any UserKey is built.
        if (userUniqueId == null)
            return null;

        return userManager.getUserProfile(new UserKey(userUniqueId));
    }

    @Override
    public boolean isCurrentUserAnonymous() {
        return getUser() == null;
    }

    @Override
    public boolean isCurrentUserAdmin() {
        final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        boolean isAdmin = false;
        // An anonymous user is never an admin. For a signed-in user, the SAL user manager decides
        // by user key.
        if (currentUser != null)
            isAdmin = userManager.isAdmin(currentUser.getKey());
        return isAdmin;
    }

    @Override
    public ArtemisUser validateUserId(final String userId) throws UserNotFoundByIdException {
        // Null and unknown ids take the same path: both fall through to the exception.
        if (userId != null) {
            final User user = getUserByUniqueId(userId);
            if (user != null)
                return new ArtemisUser(user, this);
        }

        // The message is translated into the current user's selected locale, since the user being
        // looked up was not found.
        final Locale locale = getUserLocale();
        throw new UserNotFoundByIdException(i18nResolver, locale, userId);
    }

    @Override
    public ArtemisUser validateUserName(final String userName) throws UserNotFoundByNameException {
        // Mirrors validateUserId, but looks the user up by login name.
        if (userName != null) {
            final User user = getUserByName(userName);
            if (user != null)
                return new ArtemisUser(user, this);
        }

        final Locale locale = getUserLocale();
        throw new UserNotFoundByNameException(i18nResolver, locale, userName);
    }

}
