/*
 * Exception that can carry an array of Credentials alongside its message, which defaults to
 * "Invalid Credentials" when none is given.
 */
package com.raldanor.server.webservices;

/**
 * This exception represents invalid credentials.
 */
public class InvalidCredentials extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = -3607388488224725129L;

    private Credentials[] credentials;

    public InvalidCredentials() {
        super("Invalid Credentials");
    }

    public InvalidCredentials(java.lang.String _message) {
        super(_message);
    }

    public InvalidCredentials(java.lang.String _message,
            Credentials[] credentials) {
        this(_message);
        this.credentials = credentials;
    }

    public InvalidCredentials(Credentials[] credentials) {
        this();
        this.credentials = credentials;
    }

    public Credentials[] getCredentials() {
        return this.credentials;
    }

    public void setCredentials(Credentials[] credentials) {
        this.credentials = credentials;
    }

    /**
     * Indexed accessors go straight to the array, so they throw NullPointerException when no array
     * was set and ArrayIndexOutOfBoundsException for an index outside it.
     */
    public Credentials getCredentials(int index) {
        return this.credentials[index];
    }

    public void setCredentials(int index, Credentials value) {
        this.credentials[index] = value;
    }

}
