/*
 * Deletes finished copy and delete task records, with their TaskError rows, once they are at least
 * DAYS_AGO_FOR_CLEANUP days old or have no creation time, as a scheduler JobRunner. runJob opens
 * one transaction for CopyTaskEntity and then a second for DeleteTaskEntity, and each calls
 * deleteOldEntities. deleteOldEntities streams the rows matched by getQueryForOldEntities and
 * deletes each row's errors before the row itself. Any exception ends the run and is reported as a
 * failed job response.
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

import jakarta.annotation.Nullable;

import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyPageTreeTaskStatusCleanupJob implements JobRunner {

    private final Logger LOGGER =  LoggerFactory.getLogger(CopyPageTreeTaskStatusCleanupJob.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * Age limit in days. getQueryForOldEntities turns it into a millisecond cutoff that is
     * compared with the CREATED column.
     */
    private static final long DAYS_AGO_FOR_CLEANUP = 10L;

    public CopyPageTreeTaskStatusCleanupJob(ActiveObjects ao, TransactionalExecutorFactory transactionalExecutorFactory) {
        this.ao = ao;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(@Nullable JobRunnerRequest jobRunnerRequest) {
        // Both transactions share one try block. If the copy cleanup throws, the delete cleanup is
        // not attempted in this run and the job reports failure.
        try {
            // Note: we start separate transactions for deleting "Copy" vs. "Delete" entities

            // Start a transaction and delete all old CopyTaskEntity objects
            transactionalExecutorFactory.createExecutor(false, false).execute((Connection cn) -> {
                deleteOldEntities(CopyTaskEntity.class);
                return null;
            });

            // Start a transaction and delete all old DeleteTaskEntity objects
            transactionalExecutorFactory.createExecutor(false, false).execute((Connection cn) -> {
                deleteOldEntities(DeleteTaskEntity.class);
                return null;
            });

        } catch (Exception e) {
            LOGGER.error("Copy Page Tree: CopyPageTreeTaskStatusCleanupJob: Failure while running job", e);
            return JobRunnerResponse.failed(e);
        }

        return JobRunnerResponse.success();
    }

    private <T extends BaseEntity> void deleteOldEntities (Class<T> oldTaskClass) {
        Query queryForOldEntities = getQueryForOldEntities();
        // Each row the query matches is handed to onRowRead as it is read, and deletions are
        // issued from inside the callback, in the caller's transaction.
        ao.stream(oldTaskClass, queryForOldEntities, new EntityStreamCallback<T, String>() {

            int deletedCount = 0;

            @Override
            public void onRowRead(T oldEntity) {
                String errorWhereClause;

                // Only the two entity classes are handled. Each one's TaskError rows point back to
                // it through a different foreign-key column.
                if (oldEntity instanceof CopyTaskEntity) {
                    errorWhereClause = "COPY_TASK_ENTITY_ID = ?";
                } else if (oldEntity instanceof DeleteTaskEntity){
                    errorWhereClause = "DELETE_TASK_ENTITY_ID = ?";
                } else {
                    // This exception escapes the stream and reaches runJob's catch block, which
                    // fails the job.
                    throw new UnsupportedOperationException("Unrecognized entity type: " + oldEntity.getClass().getSimpleName());
                }

                // First delete the TaskError entities that refer to the CopyTaskEntity or DeleteTaskEntity
                ao.deleteWithSQL(TaskError.class, errorWhereClause, oldEntity.getTaskId());

                // Next delete the referenced CopyTaskEntity or DeleteTaskEntity
                ao.deleteWithSQL(oldTaskClass,"TASK_ID = ?", oldEntity.getTaskId());
                deletedCount++;
            }
        });
    }

    /**
     *
     * @return A Query for CopyTaskEntities or DeleteTaskEntities that are old.
     * Query will return records created DAYS_AGO_FOR_CLEANUP or more days ago,
     * and records that have no creation date.
     */
    private Query getQueryForOldEntities() {
        // Ten days is 864,000,000 ms, so the cutoff is the current epoch millis minus 864,000,000.
        // Rows created at or before that instant, or with a null CREATED, are selected.
        long daysAgoForCleanupInMillis = Instant.now().minus(Duration.ofDays(DAYS_AGO_FOR_CLEANUP)).toEpochMilli();
        return Query.select().where("CREATED IS NULL OR CREATED <= ?",
                daysAgoForCleanupInMillis);
    }
}
