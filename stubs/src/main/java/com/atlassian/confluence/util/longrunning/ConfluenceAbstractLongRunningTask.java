/* Stand-in for the host API com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask: a task that the task manager runs on a thread of its own. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.util.ProgressMeter;

public abstract class ConfluenceAbstractLongRunningTask implements Runnable {
    protected final ProgressMeter progress = new ProgressMeter();

    public abstract String getName();

    protected abstract void runInternal();

    @Override
    public void run() {
        runInternal();
    }
}
