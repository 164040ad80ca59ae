/* Stand-in for the host API com.atlassian.confluence.languages.LocaleInfo. */
package com.atlassian.confluence.languages;

import java.util.Locale;

public class LocaleInfo {
    private final Locale selectedLocale;

    public LocaleInfo(Locale selectedLocale) {
        this.selectedLocale = selectedLocale;
    }

    public Locale getSelectedLocale() {
        return selectedLocale;
    }
}
