/*
 * Checks that the scheduled cleanup job deletes copy and delete task rows that are old or have no
 * creation time, along with the error rows that point to them. Rows are inserted straight through
 * the entity manager, then the job is fetched by bean name and run once.
 */
package com.selravik.confluence.plugins.tree.entity.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.scheduler.JobRunnerResponse;
import com.selravik.confluence.plugins.tree.entity.CopyTaskEntity;
import com.selravik.confluence.plugins.tree.entity.DeleteTaskEntity;
import com.selravik.confluence.plugins.tree.entity.TaskError;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;

import org.junit.jupiter.api.Test;

import standin.HostTestCase;

class CopyPageTreeTaskStatusCleanupJobTest extends HostTestCase {

    @Test
    void removesOldAndUndatedTasksWithTheirErrors() throws Exception {
        EntityManager ao = host.entityManager();
        long now = System.currentTimeMillis();
        long elevenDaysAgo = now - Duration.ofDays(11).toMillis();
        ao.create(CopyTaskEntity.class, new DBParam("TASK_ID", "fresh"), new DBParam("TASK_STATUS", "done"),
                new DBParam("PERCENTAGE_COMPLETED", 100), new DBParam("CREATED", now));
        ao.create(CopyTaskEntity.class, new DBParam("TASK_ID", "old"), new DBParam("TASK_STATUS", "done"),
                new DBParam("PERCENTAGE_COMPLETED", 100), new DBParam("CREATED", elevenDaysAgo));
        ao.create(DeleteTaskEntity.class, new DBParam("TASK_ID", "undated"), new DBParam("TASK_STATUS", "done"),
                new DBParam("PERCENTAGE_COMPLETED", 100));
        // Each error links to its task by the task id string, in the copy or the delete column.
        ao.create(TaskError.class, new DBParam("ERROR_MESSAGE", "kept"), new DBParam("COPY_TASK_ENTITY_ID", "fresh"));
        ao.create(TaskError.class, new DBParam("ERROR_MESSAGE", "old"), new DBParam("COPY_TASK_ENTITY_ID", "old"));
        ao.create(TaskError.class, new DBParam("ERROR_MESSAGE", "undated"), new DBParam("DELETE_TASK_ENTITY_ID", "undated"));

        JobRunnerResponse response = host.job("copyPageTreeTaskStatusCleanupJob").runJob(null);

        assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, response.getRunOutcome());
        assertEquals(List.of("fresh"), Arrays.stream(ao.find(CopyTaskEntity.class)).map(CopyTaskEntity::getTaskId).toList());
        assertEquals(0, ao.count(DeleteTaskEntity.class));
        // Only the error of the fresh task is left, so errors are removed together with their
        // tasks.
        assertEquals(List.of("kept"), Arrays.stream(ao.find(TaskError.class)).map(TaskError::getErrorMessage).toList());
    }
}
