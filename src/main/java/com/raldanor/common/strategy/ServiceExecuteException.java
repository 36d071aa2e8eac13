/*
 * Checked exception raised by ServiceStrategy when a service cannot be run, with the reason and,
 * when another failure stopped the run, its cause.
 */
package com.raldanor.common.strategy;

/**
 * Thrown when a service cannot be executed.
 */
public class ServiceExecuteException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public ServiceExecuteException(final String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the failure that stopped the execution
     */
    public ServiceExecuteException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
