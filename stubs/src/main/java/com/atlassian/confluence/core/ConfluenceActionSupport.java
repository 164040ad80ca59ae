/* Stand-in for the host API com.atlassian.confluence.core.ConfluenceActionSupport: the base of the plugin's Struts actions, with the signed-in user and i18n texts. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import org.apache.struts2.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public void addActionError(String key, Object[] args) {
        addActionError(getText(key, args));
    }

    @Override
    public String getText(String key) {
        return getText(key, new Object[0]);
    }

    public String getText(String key, Object[] args) {
        I18nResolver i18n = (I18nResolver) ContainerManager.getComponent("i18nResolver");
        Serializable[] values = Arrays.stream(args).map(String::valueOf).toArray(Serializable[]::new);
        // Texts use the JVM default locale, while the host's actions use the signed-in user's
        // locale.
        return i18n.getText(Locale.getDefault(), key, values);
    }
}
