/*
 * Declares how users are found (the current thread's user, by name or by unique key), how their
 * time zone, locale, profile and avatar URLs are derived, and how they are wrapped as ArtemisUser.
 * The lookup and getArtemisUser methods report a missing user as null, while the two validate
 * methods throw a checked exception. Each exception builds its message from an i18n key and the id
 * or name that failed.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;

import java.io.Serializable;
import java.util.Locale;

public interface UsersService {
	
	ConfluenceUser getUser();

	ConfluenceUser getUserByName(final String userName);

    String getUserFullNameByUniqueId(final String uniqueUserId);

	ConfluenceUser getUserByUniqueId(final String uniqueUserId);

	String getUserUniqueId(ConfluenceUser user);

	TimeZone getUserTimeZone(ConfluenceUser user);

	/**
	 * The no-argument form concerns the current user; UsersServiceImpl uses it to localize the
	 * validation exceptions.
	 */
	Locale getUserLocale();

    Locale getUserLocale(ConfluenceUser user);

	String getUserProfileUrl(ConfluenceUser user);

    String getUserAvatarUrl(ConfluenceUser user);

	ArtemisUser getArtemisUser();

	ArtemisUser getArtemisUser(ConfluenceUser user);

    ArtemisUser getArtemisUser(String uniqueUserId);

    UserProfile getUserProfile(ConfluenceUser user);

    UserProfile getUserProfile(String userUniqueId);

    boolean isCurrentUserAnonymous();

    boolean isCurrentUserAdmin();

    ArtemisUser validateUserId(String userId) throws UserNotFoundByIdException;

	ArtemisUser validateUserName(String userName) throws UserNotFoundByNameException;
	
	/**
	 * The message is resolved when the exception is constructed, so the resolver must be usable
	 * then, and the id, possibly null, is passed as the single message argument.
	 */
	static class UserNotFoundByIdException extends Exception {
		public UserNotFoundByIdException(I18nResolver i18nResolver, Locale locale, String userId) {
			super(i18nResolver.getText(locale, "cpt.users.error.user-not-found-id", new Serializable[]{userId}));
		}
	}
	
	static class UserNotFoundByNameException extends Exception {
		public UserNotFoundByNameException(I18nResolver i18nResolver, Locale locale, String userName) {
			super(i18nResolver.getText(locale, "cpt.users.error.user-not-found-name", new Serializable[]{userName}));
		}
	}
}
