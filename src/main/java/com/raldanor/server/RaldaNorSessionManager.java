package com.raldanor.server;

import java.util.Collection;

import javax.servlet.http.HttpSession;

/**
 * Manages the users' sessions, as a container component.
 */
public interface RaldaNorSessionManager {

    /**
     * @return the HTTP sessions of the server that have not ended
     */
    Collection<HttpSession> getSessions();

    /**
     * Ends a session.
     *
     * @param id the id of the session
     * @return <code>true</code> when a session of that id was ended
     */
    boolean invalidateSession(String id);
}
