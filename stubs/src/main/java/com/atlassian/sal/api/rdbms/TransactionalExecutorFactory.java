/* Stand-in for the host API com.atlassian.sal.api.rdbms.TransactionalExecutorFactory. */
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {
    TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew);
}
