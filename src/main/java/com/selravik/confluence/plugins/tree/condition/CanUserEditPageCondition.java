/*
 * Shows a web item only when ContentPermissionValidator reports that the current user can edit the
 * page in the web interface context.
 */
package com.selravik.confluence.plugins.tree.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;

public class CanUserEditPageCondition extends BaseConfluenceCondition {

    private final ContentPermissionValidator contentPermissionValidator;

    public CanUserEditPageCondition(final ContentPermissionValidator contentPermissionValidator) {
        this.contentPermissionValidator = contentPermissionValidator;
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        // The context's page and user go straight to the validator, so any case where either is
        // null is left to it.
        return contentPermissionValidator.canPageBeEditedByUser(webInterfaceContext.getPage(), webInterfaceContext.getCurrentUser());
    }
}
