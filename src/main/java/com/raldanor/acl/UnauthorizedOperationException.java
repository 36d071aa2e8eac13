/*
 * Checked exception that AuthorizationChecks throws to refuse reading or changing a spooler; it
 * carries only a message.
 */
package com.raldanor.acl;

/**
 * Thrown when a user may not perform an operation on a spooler.
 */
public class UnauthorizedOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was refused, and to whom
     */
    public UnauthorizedOperationException(final String message) {
        super(message);
    }
}
