/*
 * Implements UsersService over Confluence's UserAccessor and LocaleManager and SAL's UserManager.
 * The current user is whatever AuthenticatedUserThreadLocal holds for this thread, which is null
 * for anonymous requests. Unique ids are the string form of a UserKey, so getUserUniqueId output
 * can be fed back into getUserByUniqueId or getUserProfile(String). The getArtemisUser overloads
 * all end in one method that maps a null user to null, whereas validateUserId and validateUserName
 * throw an exception localized for the current user.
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

import java.net.URI;
import java.util.Locale;

public class UsersServiceImpl implements UsersService {


    /**
     * Returned by getUserFullNameByUniqueId when no user has the key, so that method always yields
     * a string.
     */
    private static final String UNKNOWN_USER_NAME = "Unknown";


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
	

    /**
     * Null when no authenticated user is bound to the thread; isCurrentUserAnonymous and
     * getArtemisUser() rely on this.
     */
    public ConfluenceUser getUser() {
    	return AuthenticatedUserThreadLocal.get();
    }
	
	
	public ConfluenceUser getUserByName(final String userName) {
        return userAccessor.getUserByName(userName);
	}

    public ConfluenceUser getUserByUniqueId(final String uniqueUserId) {
        return userAccessor.getUserByKey(new UserKey(uniqueUserId));
    }

    @Override
    public String getUserFullNameByUniqueId(final String uniqueUserId) {
        ConfluenceUser user = getUserByUniqueId(uniqueUserId);
        if (user != null) {
            return user.getFullName();
        }

        return UNKNOWN_USER_NAME;
    }

	public TimeZone getUserTimeZone(ConfluenceUser user) {
        return userAccessor.getUserPreferences(user).getTimeZone();
    }
	
	
	/**
	 * Uses the current thread's user, which may be null, and takes the locale selected in its
	 * LocaleInfo rather than calling localeManager.getLocale as the overload does.
	 */
	public Locale getUserLocale() {
        final ConfluenceUser appUser = getUser();
        LocaleInfo localeInfo = localeManager.getLocaleInfo(appUser);
        return localeInfo.getSelectedLocale();		
	}

    @Override
    public Locale getUserLocale(ConfluenceUser user) {
        return localeManager.getLocale(user);
    }


    public String getUserProfileUrl(ConfluenceUser user) {
        // The name is appended as it stands: for base URL B and user name u1 the result is
        // B/display/~u1.
        String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
        return baseUrl + "/display/~" + user.getName();
    }

    @Override
    public String getUserAvatarUrl(ConfluenceUser user) {
        URI uri = getUserProfile(user).getProfilePictureUri();
        // When the profile has no picture URI, a relative path to a default image is returned
        // instead.
        return uri == null ? "/images/icons/profilepics/default.svg" : uri.toString();
    }


    @Override
	public String getUserUniqueId(ConfluenceUser user) {
		return user.getKey().getStringValue();
	}

    @Override
    public ArtemisUser getArtemisUser() {
        ConfluenceUser user = getUser();
        return getArtemisUser(user);
    }

    @Override
    public ArtemisUser getArtemisUser(ConfluenceUser user) {
        // A null user, for instance an anonymous current user or an unknown key, yields null
        // rather than a wrapper.
        if (user == null) {
            return null;
        }
        return new ArtemisUser(user, this);
    }

    @Override
    public ArtemisUser getArtemisUser(String uniqueUserId) {
        ConfluenceUser user = getUserByUniqueId(uniqueUserId);
        return getArtemisUser(user);
    }

    @Override
    public UserProfile getUserProfile(ConfluenceUser user) {
        return getUserProfile(getUserUniqueId(user));
    }

    @Override
    public UserProfile getUserProfile(String userUniqueId) {
        // Returns null before a UserKey would be built from a null id.
        if (userUniqueId == null) return null;
        return userManager.getUserProfile(new UserKey(userUniqueId));
    }

    @Override
    public boolean isCurrentUserAnonymous() {
        return getUser() == null;
    }

    @Override
    public boolean isCurrentUserAdmin() {
        // Reads the same thread-local as getUser, so an anonymous request counts as not admin.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        boolean isAdmin = false;
        if (currentUser != null) {
            isAdmin = userManager.isAdmin(currentUser.getKey());
        }
        return isAdmin;
    }

    @Override
    public ArtemisUser validateUserId(String userId) throws UserNotFoundByIdException {
        ConfluenceUser user;
        // The assignment inside the condition means the lookup runs only for a non-null id; a null
        // id and an unknown id both reach the exception below.
        if (userId != null && (user = getUserByUniqueId(userId)) != null) {
            return new ArtemisUser(user, this);
        }
        // The message is localized for the user making the request, not for the user being looked
        // up.
        Locale locale = getUserLocale();
        throw new UserNotFoundByIdException(i18nResolver, locale, userId);
    }

    @Override
    public ArtemisUser validateUserName(String userName) throws UserNotFoundByNameException {
        ConfluenceUser user;
        if (userName != null && (user = getUserByName(userName)) != null) {
            return new ArtemisUser(user, this);
        }
        Locale locale = getUserLocale();
        throw new UserNotFoundByNameException(i18nResolver, locale, userName);
    }

}
