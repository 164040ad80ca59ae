package com.selravik.confluence.plugins.tree.tasks;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.selravik.confluence.plugins.tree.services.PageHierarchyService;

import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parent class for Page Tree long-running tasks
 */
public abstract class AbstractPageTreeTask extends ConfluenceAbstractLongRunningTask
{
    private final static Logger LOGGER =
            LoggerFactory.getLogger(AbstractPageTreeTask.class);

    /**
     * Shared batch size for subclasses; CopyPageTreeTask keeps its own COPY_BATCH_SIZE.
     */
    protected static final int BATCH_SIZE = 100;

    /**
     * The "task ID" is needed in runInternal(), but runInternal() is
     * invoked without it.  It is set from outside via setLongRunningTaskId()
     * and then used in runInternal().
     */
    protected volatile LongRunningTaskId longRunningTaskId;

    protected final TransactionalExecutorFactory transactionalExecutorFactory;
    protected final LongRunningTaskManager longRunningTaskManager;
    protected final PageManager pageManager;
    protected final PageHierarchyService pageHierarchyService;

    protected final UsersService usersService;

    protected final I18nResolver i18nResolver;


    protected AbstractPageTreeTask(TransactionalExecutorFactory transactionalExecutorFactory,
                                   LongRunningTaskManager longRunningTaskManager,
                                   PageManager pageManager,
                                   PageHierarchyService pageHierarchyService,
                                   UsersService usersService,
                                   I18nResolver i18nResolver)
    {

        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.longRunningTaskManager = longRunningTaskManager;
        this.pageManager = pageManager;
        this.pageHierarchyService = pageHierarchyService;

        this.usersService = usersService;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Sets the ID of this long-running task, for which runInternal() waits.
     *
     * @param longRunningTaskId the ID of this task
     */
    public void setLongRunningTaskId(LongRunningTaskId longRunningTaskId)
    {
        this.longRunningTaskId = longRunningTaskId;
    }

    /**
     * Block (until timeout) for longRunningTaskId.  Don't run the task
     * unless we have this -- blatantly fail.
     */
    protected void waitForLongRunningTaskId() {
        // The loop below spins without sleeping, so a thread waiting for the ID keeps a CPU busy
        // for up to this minute.
        long MAX_WAIT_TIME_IN_MILLIS = 60000L; // one minute

        long startTime = System.currentTimeMillis();
        // The ID is set by another thread through setLongRunningTaskId; the loop ends as soon as
        // that write is seen.
        while (this.longRunningTaskId == null) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            // The task is refused rather than run without an ID, because the copy options are
            // built with it.
            if (elapsedTime > MAX_WAIT_TIME_IN_MILLIS && longRunningTaskId == null) {
                String msg = "Waited too long for the long-running task ID.  " +
                        "Will not start this long-running task";
                LOGGER.error(msg);
                throw new IllegalStateException(msg);
            }
        }
    }

    /**
     * From ConfluenceAbstractLongRunningTask.  Hide the fact that it is
     * protected.
     */
    public ProgressMeter getProgressMeter() {
        return this.progress;
    }
}
