/*
 * Declares the Active Objects columns shared by the copy and delete task tables: a string task id
 * as primary key, a creation time, a status, a progress percentage, completion and success flags,
 * and the linked TaskError rows.
 */
package com.selravik.confluence.plugins.tree.entity;

import net.java.ao.OneToMany;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface BaseEntity extends RawEntity<String>{

    @NotNull
    @PrimaryKey("TASK_ID")
    String getTaskId();

    void setTaskId(String taskId);

    long getCreated();

    void setCreated();

    @NotNull
    String getTaskStatus();

    void setTaskStatus(String taskStatus);

    @NotNull
    Integer getPercentageCompleted();

    void setPercentageCompleted(int percentageCompleted);

    Boolean getCompleted();

    void setCompleted(boolean completed);

    Boolean getSuccessful();

    void setSuccessful(boolean successful);

    @OneToMany
    TaskError[] getTaskErrors();
}
