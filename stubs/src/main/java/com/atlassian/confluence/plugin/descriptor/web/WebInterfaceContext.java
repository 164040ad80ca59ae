/* Stand-in for the host API com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext: the user and page that a web item is shown for. */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

public class WebInterfaceContext {
    private final ConfluenceUser currentUser;
    private final AbstractPage page;

    public WebInterfaceContext(ConfluenceUser currentUser, AbstractPage page) {
        this.currentUser = currentUser;
        this.page = page;
    }

    public ConfluenceUser getCurrentUser() {
        return currentUser;
    }

    public AbstractPage getPage() {
        return page;
    }
}
