/* Stand-in for the host API com.atlassian.confluence.core.ListBuilder. */
package com.atlassian.confluence.core;

import java.util.List;

public interface ListBuilder<T> {
    int getAvailableSize();

    /**
     * The items from start to end, both included; a range past the end gives a shorter list.
     */
    List<T> getRange(int start, int end);
}
