/*
 * Hides a web item on blog posts and shows it for any other context page, including when there is
 * no page, since instanceof is false for null.
 */
package com.selravik.confluence.plugins.tree.condition;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

public class IsNotBlogPostCondition extends BaseConfluenceCondition {

    @Override
    public boolean shouldDisplay(WebInterfaceContext context) {
        return !(context.getPage() instanceof BlogPost);
    }
}
