/* Stand-in for the host API com.atlassian.confluence.util.longrunning.LongRunningTaskManager. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.user.ConfluenceUser;

public interface LongRunningTaskManager {
    LongRunningTaskId startLongRunningTask(ConfluenceUser user, ConfluenceAbstractLongRunningTask task);

    ConfluenceAbstractLongRunningTask getLongRunningTask(ConfluenceUser user, LongRunningTaskId id);
}
