/*
 * Declares user lookups by current thread, login name or unique id, where the unique id is the
 * user key string. It also declares the ArtemisUser wrapper factories and two checked not-found
 * exceptions whose messages are localized when they are constructed.
 */
package net.calriro.plugins.conf.users;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;

import java.io.Serializable;
import java.util.Locale;

public interface UsersService {

    User getUser();

    User getUserByName(String name);

    String getUserFullNameByUniqueId(String uniqueUserId);

    User getUserByUniqueId(String uniqueUserId);

    String getUserUniqueId(User user);

    TimeZone getUserTimeZone(User user);

    Locale getUserLocale();

    Locale getUserLocale(User user);

    String getUserProfileUrl(User user);

    String getUserAvatarUrl(User user);

    ArtemisUser getArtemisUser();

    ArtemisUser getArtemisUser(User user);

    ArtemisUser getArtemisUser(String uniqueUserId);

    UserProfile getUserProfile(User user);

    UserProfile getUserProfile(String userKey);

    boolean isCurrentUserAnonymous();

    boolean isCurrentUserAdmin();

    /**
     * Both validate methods either return a wrapper or throw. In the implementation a null
     * argument is treated the same as an unknown one.
     */
    ArtemisUser validateUserId(String userId) throws UserNotFoundByIdException;

    ArtemisUser validateUserName(String userName) throws UserNotFoundByNameException;


    class UserNotFoundByIdException extends Exception {
        public UserNotFoundByIdException(final I18nResolver i18nResolver, final Locale locale, final String userId) {
            // The message is resolved at construction from the given locale, with the id as the
            // single argument of the cpt.users.error.user-not-found-id key. So getMessage returns
            // already translated text, and a null id is passed through as the argument.
            super(i18nResolver.getText(locale, "cpt.users.error.user-not-found-id", new Serializable[]{userId}));
        }
    }

    class UserNotFoundByNameException extends Exception {
        public UserNotFoundByNameException(final I18nResolver i18nResolver, final Locale locale, final String userName) {
            // Same as the id variant, but the login name is the message argument.
            super(i18nResolver.getText(locale, "cpt.users.error.user-not-found-name", new Serializable[]{userName}));
        }
    }

}
