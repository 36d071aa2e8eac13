/*
 * An immutable message that pairs a change type with the session it concerns. Receivers on the bus
 * read both through the getters, and its string form joins the change name with the session id,
 * e.g. DESTROYED followed by the id.
 */
package com.raldanor.server.sessions;

import com.raldanor.common.messagebus.Message;

import javax.servlet.http.HttpSession;

/**
 * Tells the receivers on the message bus that an HTTP session was created or destroyed.
 */
public class HttpSessionChangeMessage implements Message {

    /**
     * What happened to the session.
     */
    public enum ChangeType {
        /** The session was created. */
        CREATED,
        /** The session was invalidated or timed out. */
        DESTROYED
    }

    private final ChangeType changeType;
    /**
     * Holds the session object, not its id.
     */
    private final HttpSession session;

    /**
     * @param changeType
     *            what happened to the session
     * @param session
     *            the session
     */
    public HttpSessionChangeMessage(final ChangeType changeType, final HttpSession session) {
        this.changeType = changeType;
        this.session = session;
    }

    /**
     * @return what happened to the session
     */
    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * @return the session
     */
    public HttpSession getSession() {
        return session;
    }

    @Override
    public String toString() {
        // Reads the id from the session each time the message is printed.
        return changeType + " " + session.getId();
    }
}
