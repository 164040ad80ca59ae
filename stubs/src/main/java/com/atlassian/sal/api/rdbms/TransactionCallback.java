/* Stand-in for the host API com.atlassian.sal.api.rdbms.TransactionCallback. */
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

@FunctionalInterface
public interface TransactionCallback<A> {
    A execute(Connection connection);
}
