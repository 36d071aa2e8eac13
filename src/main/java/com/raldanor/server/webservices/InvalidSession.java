/*
 * The exception carries the session id next to the message, so the caller can report which session
 * was rejected; both are fixed once built.
 */
package com.raldanor.server.webservices;

/**
 * This exception signals that a session id is unknown, has expired or has been invalidated.
 */
public class InvalidSession extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = 3215079346185218409L;

    private final String sessionID;

    public InvalidSession(String message, String sessionID) {
        super(message);
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return this.sessionID;
    }
}
