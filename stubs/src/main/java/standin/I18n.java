/* Stand-in host: the plugin's i18n texts, from the properties named by its i18n resource. */
package standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

final class I18n implements I18nResolver {
    private final Properties texts = new Properties();

    I18n(String location) throws IOException {
        try (InputStream in = I18n.class.getClassLoader().getResourceAsStream(location.replace('.', '/') + ".properties")) {
            if (in == null) {
                throw new IOException("No i18n resource " + location);
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * The text of the key, or the key itself when there is none.
     */
    @Override
    public String getText(Locale locale, String key) {
        // Every locale gets the one properties file here, since the locale is ignored; the SAL
        // resolver looks up the text for the given locale.
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(Locale locale, String key, Serializable... arguments) {
        return arguments.length == 0 ? getText(locale, key) : MessageFormat.format(getText(locale, key), (Object[]) arguments);
    }
}
