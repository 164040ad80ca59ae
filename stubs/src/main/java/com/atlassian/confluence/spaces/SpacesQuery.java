/* Stand-in for the host API com.atlassian.confluence.spaces.SpacesQuery. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.user.ConfluenceUser;

public final class SpacesQuery {
    private final ConfluenceUser user;
    private final String permissionType;

    private SpacesQuery(ConfluenceUser user, String permissionType) {
        this.user = user;
        this.permissionType = permissionType;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public String getPermissionType() {
        return permissionType;
    }

    public static final class Builder {
        private ConfluenceUser user;
        private String permissionType;

        public Builder forUser(ConfluenceUser user) {
            this.user = user;
            return this;
        }

        public Builder withPermission(String permissionType) {
            this.permissionType = permissionType;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(user, permissionType);
        }
    }
}
