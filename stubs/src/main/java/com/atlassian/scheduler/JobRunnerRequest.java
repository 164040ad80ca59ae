/* Stand-in for the host API com.atlassian.scheduler.JobRunnerRequest. */
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
