/* Stand-in for the host API com.atlassian.scheduler.JobRunner. */
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
