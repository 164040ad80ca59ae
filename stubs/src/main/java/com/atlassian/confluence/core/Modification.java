/* Stand-in for the host API com.atlassian.confluence.core.Modification. */
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
