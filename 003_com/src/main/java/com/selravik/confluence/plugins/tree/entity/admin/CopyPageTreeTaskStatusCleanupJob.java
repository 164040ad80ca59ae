/*
 * Purges task-status records older than a retention window. When the scheduler calls runJob, it
 * runs deleteOldEntities once for CopyTaskEntity and then once for DeleteTaskEntity, each in its
 * own executor call. Each pass builds the age query and streams the matching rows. For each row it
 * deletes the row's TaskError children and then the row itself. Any exception from either pass is
 * logged and returned as a failed JobRunnerResponse.
 */
package com.selravik.confluence.plugins.tree.entity.admin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.selravik.confluence.plugins.tree.entity.BaseEntity;
import com.selravik.confluence.plugins.tree.entity.CopyTaskEntity;
import com.selravik.confluence.plugins.tree.entity.DeleteTaskEntity;
import com.selravik.confluence.plugins.tree.entity.TaskError;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nullable;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPageTreeTaskStatusCleanupJob implements JobRunner {

    private final Logger LOGGER = LoggerFactory.getLogger(CopyPageTreeTaskStatusCleanupJob.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * Retention window in days: rows created at or before now minus this many days are purged, and
     * so are rows with no creation time.
     */
    private static final long DAYS_AGO_FOR_CLEANUP = 10;

    public CopyPageTreeTaskStatusCleanupJob(ActiveObjects ao, TransactionalExecutorFactory transactionalExecutorFactory) {
        this.ao = ao;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nullable JobRunnerRequest jobRunnerRequest) {

        try {
            // Copy tasks are purged in their own executor call, before and apart from delete
            // tasks; an exception here skips the delete-task pass and goes straight to the catch.
            transactionalExecutorFactory.createExecutor(false, false).execute(connection -> {
                deleteOldEntities(CopyTaskEntity.class);
                return null;
            });

            transactionalExecutorFactory.createExecutor(false, false).execute(connection -> {
                deleteOldEntities(DeleteTaskEntity.class);
                return null;
            });

        } catch (Exception e) {
            LOGGER.error("Copy Page Tree: CopyPageTreeTaskStatusCleanupJob: Failure while running job", e);
            return JobRunnerResponse.failed(e);
        }

        return JobRunnerResponse.success();

    }

    private <T extends BaseEntity> void deleteOldEntities(Class<T> oldTaskClass) {

        Query queryForOldEntities = getQueryForOldEntities();

        ao.stream(oldTaskClass, queryForOldEntities, new EntityStreamCallback<T, String>() {

            int deletedCount = 0;

            @Override
            public void onRowRead(T oldEntity) {

                String errorWhereClause;

                // Error rows point at their task through a column that differs per task type, so
                // the entity's type picks the WHERE clause. Any other BaseEntity subtype throws,
                // which ends the stream and makes runJob report failure.
                if (oldEntity instanceof CopyTaskEntity) {
                    errorWhereClause = "COPY_TASK_ENTITY_ID = ?";

                } else if (oldEntity instanceof DeleteTaskEntity) {
                    errorWhereClause = "DELETE_TASK_ENTITY_ID = ?";
                } else {
                    throw new UnsupportedOperationException("Unrecognized entity type: " + oldEntity.getClass().getSimpleName());
                }

                // Errors are removed before their task so that no TaskError row is left referring
                // to a task that no longer exists.
                ao.deleteWithSQL(TaskError.class, errorWhereClause, oldEntity.getTaskId());
                ao.deleteWithSQL(oldTaskClass, "TASK_ID = ?", oldEntity.getTaskId());
                deletedCount++;
            }
        });
    }

    private Query getQueryForOldEntities() {

        // The cutoff is in epoch milliseconds: with now at 1,000,000,000,000 ms, going ten days
        // (864,000,000 ms) back gives 999,136,000,000, and any CREATED at or below that matches.
        long daysAgoForCleanupInMillis = Instant.now().minus(Duration.ofDays(DAYS_AGO_FOR_CLEANUP)).toEpochMilli();

        return Query.select().where("CREATED IS NULL OR CREATED <= ?", daysAgoForCleanupInMillis);
    }

}
