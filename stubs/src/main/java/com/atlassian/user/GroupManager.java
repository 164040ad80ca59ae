/* Stand-in for the host API com.atlassian.user.GroupManager. */
package com.atlassian.user;

import com.atlassian.confluence.user.ConfluenceUser;

public interface GroupManager {
    /**
     * The group with that name, or null.
     */
    Group getGroup(String name) throws EntityException;

    boolean hasMembership(Group group, ConfluenceUser user) throws EntityException;
}
