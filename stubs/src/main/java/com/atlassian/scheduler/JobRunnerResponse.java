/* Stand-in for the host API com.atlassian.scheduler.JobRunnerResponse. */
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    public enum RunOutcome { SUCCESS, FAILED }

    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(RunOutcome.SUCCESS, null);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse(RunOutcome.FAILED, String.valueOf(cause));
    }

    public RunOutcome getRunOutcome() {
        return runOutcome;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? runOutcome.name() : runOutcome + ": " + message;
    }
}
