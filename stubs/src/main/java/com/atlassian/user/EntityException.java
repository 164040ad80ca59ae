/* Stand-in for the host API com.atlassian.user.EntityException. */
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
