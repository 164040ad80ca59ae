/* Stand-in for the host API com.atlassian.sal.api.rdbms.TransactionalExecutor. */
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {
    <A> A execute(TransactionCallback<A> callback);

    TransactionalExecutor newTransaction();
}
