/* Stand-in for the host API com.atlassian.confluence.languages.LocaleManager. */
package com.atlassian.confluence.languages;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Locale;

public interface LocaleManager {
    LocaleInfo getLocaleInfo(ConfluenceUser user);

    Locale getLocale(ConfluenceUser user);
}
