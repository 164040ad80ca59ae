/* Stand-in for the host API com.atlassian.core.util.ProgressMeter: the progress of a long-running task. */
package com.atlassian.core.util;

public class ProgressMeter {
    private volatile String status;
    private volatile boolean completedSuccessfully;
    private volatile int percentage;
    private volatile int currentCount;
    private volatile int totalObjects;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }

    public int getPercentageComplete() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void setTotalObjects(int totalObjects) {
        this.totalObjects = totalObjects;
    }
}
