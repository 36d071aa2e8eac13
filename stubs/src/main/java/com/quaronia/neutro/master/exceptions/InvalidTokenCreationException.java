/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.exceptions;

/**
 * Thrown when a query cannot be cut into resource tokens: the query is void, or one of its names
 * is not a plain dotted resource name (an indexed or called reference, for instance).
 */
public class InvalidTokenCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what could not be made into a token
     */
    public InvalidTokenCreationException(final String message) {
        super(message);
    }
}
