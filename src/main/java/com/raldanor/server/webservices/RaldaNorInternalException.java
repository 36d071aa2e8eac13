/*
 * The exception carries a message and, optionally, the server's output as text.
 */
package com.raldanor.server.webservices;

/**
 * An error of the server while it served a call. The output, when there is one, is the document
 * the server answered with (its ef:error or ef:output), so the client can see what failed.
 */
public class RaldaNorInternalException extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = -6702186346921580148L;

    /**
     * The field is not final because the two-argument constructor assigns it after delegating to
     * this(message). It stays null for the one-argument constructor.
     */
    private String output;

    public RaldaNorInternalException(String message) {
        super(message);
    }

    public RaldaNorInternalException(String message, String output) {
        this(message);
        this.output = output;
    }

    /**
     * @return the server's output, or null when there is none
     */
    public String getOutput() {
        return this.output;
    }
}
