/* Stand-in for the host API com.atlassian.confluence.util.longrunning.LongRunningTaskId. */
package com.atlassian.confluence.util.longrunning;

import java.util.Objects;
import java.util.UUID;

public final class LongRunningTaskId {
    private final String id;

    private LongRunningTaskId(String id) {
        this.id = id;
    }

    public static LongRunningTaskId newInstance() {
        return new LongRunningTaskId(UUID.randomUUID().toString());
    }

    public static LongRunningTaskId valueOf(String id) {
        return new LongRunningTaskId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongRunningTaskId other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
