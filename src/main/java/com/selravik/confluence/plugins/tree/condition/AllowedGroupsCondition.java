/*
 * Shows a web item only to users that the allowed-groups setting permits, leaving the whole
 * decision to ContentPermissionValidator.
 */
package com.selravik.confluence.plugins.tree.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.ConfluenceUser;
import com.selravik.confluence.plugins.tree.services.ContentPermissionValidator;

public class AllowedGroupsCondition extends BaseConfluenceCondition {

    private final ContentPermissionValidator contentPermissionValidator;

    public AllowedGroupsCondition(final ContentPermissionValidator contentPermissionValidator) {
        this.contentPermissionValidator = contentPermissionValidator;
    }

    public boolean shouldDisplay(final WebInterfaceContext context) {

        // The current user is passed on unchanged; it can be null when nobody is logged in, and
        // the validator decides what that means.
        final ConfluenceUser user = context.getCurrentUser();

        return contentPermissionValidator.isUserPermittedByAllowedGroupsSetting(user);
    }
}
