/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.exceptions;

/**
 * Thrown when a query uses an operation a matcher does not offer: anything but comparisons
 * (==, !=, &lt;, &lt;=, &gt;, &gt;=, =~, !~), logical operators (&amp;&amp;, ||, !), parentheses,
 * literals and resource names.
 */
public class InvalidTokenOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the operation refused
     */
    public InvalidTokenOperationException(final String message) {
        super(message);
    }
}
