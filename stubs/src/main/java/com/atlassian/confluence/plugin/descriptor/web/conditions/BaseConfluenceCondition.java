/* Stand-in for the host API com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition: a web-item condition. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public abstract class BaseConfluenceCondition {

    public void init(Map<String, String> params) throws PluginParseException {
    }

    /**
     * Called by the host with "user" and "page" in the context.
     */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext((ConfluenceUser) context.get("user"), (AbstractPage) context.get("page")));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
