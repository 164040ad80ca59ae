/* Stand-in for the host API com.atlassian.sal.api.message.I18nResolver. */
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Locale;

public interface I18nResolver {
    String getText(Locale locale, String key);

    String getText(Locale locale, String key, Serializable... arguments);
}
