/* Stand-in host: runs long-running tasks on threads of their own, as the user who started them. */
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Tasks implements LongRunningTaskManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(Tasks.class);

    private final Map<LongRunningTaskId, ConfluenceAbstractLongRunningTask> tasks = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "long-running-task");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public LongRunningTaskId startLongRunningTask(ConfluenceUser user, ConfluenceAbstractLongRunningTask task) {
        LongRunningTaskId id = LongRunningTaskId.newInstance();
        tasks.put(id, task);
        threads.execute(() -> {
            AuthenticatedUserThreadLocal.set(user);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Task {} ({}) failed", id, task.getName(), e);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        });
        return id;
    }

    @Override
    public ConfluenceAbstractLongRunningTask getLongRunningTask(ConfluenceUser user, LongRunningTaskId id) {
        return tasks.get(id);
    }

    void shutdown() {
        threads.shutdownNow();
    }
}
