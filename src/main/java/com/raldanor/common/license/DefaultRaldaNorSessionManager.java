/*
 * Mirrors the server's live HTTP sessions in a map fed by HttpSessionChangeMessage events: start
 * registers a bus receiver that adds a session on CREATED and removes it by id on DESTROYED.
 * Nothing is tracked until start runs, so sessions created earlier never appear. getSessions hands
 * out a copy, and invalidateSession removes the entry before ending the session.
 */
package com.raldanor.common.license;

import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.sessions.HttpSessionChangeMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.picocontainer.Startable;

/**
 * The RaldaNorSessionManager the container registers. It keeps the HTTP sessions of the server
 * as the {@link HttpSessionChangeMessage}s of the message bus report them created and destroyed;
 * it starts listening when the container starts, before any request is served.
 */
public class DefaultRaldaNorSessionManager implements RaldaNorSessionManager, Startable {

    private final MessageBus messageBus;

    /** The sessions by id, in their creation order; guarded by this instance's lock. */
    private final Map<String, HttpSession> sessions = new LinkedHashMap<String, HttpSession>();

    /**
     * @param messageBus the bus the session changes are published on
     */
    public DefaultRaldaNorSessionManager(final MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    /**
     * Registers for the session changes.
     */
    public void start() {
        // The receiver is registered for HttpSessionChangeMessage only, which is what makes the
        // unchecked cast below hold.
        messageBus.registerReceiver(HttpSessionChangeMessage.class, new MessageReceiver() {

            public void receive(final Message message) {
                final HttpSessionChangeMessage change = (HttpSessionChangeMessage) message;
                switch (change.getChangeType()) {
                case CREATED:
                    add(change.getSession());
                    break;
                case DESTROYED:
                    // The destroyed session is looked up by id, so an id that is not in the map
                    // removes nothing.
                    remove(change.getSession().getId());
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Nothing to do: the bus goes with the container.
     */
    public void stop() {
    }

    /** {@inheritDoc} */
    public synchronized Collection<HttpSession> getSessions() {
        // A copy taken under the lock, so callers can iterate it and invalidate sessions without
        // changing the map they are walking.
        return new ArrayList<HttpSession>(sessions.values());
    }

    /** {@inheritDoc} */
    public boolean invalidateSession(final String id) {
        // The entry is removed first, so when two callers pass the same id, only one gets the
        // session and the other returns false.
        final HttpSession session = remove(id);
        if (session == null) {
            return false;
        }
        try {
            // This runs outside the lock because invalidateSession is not synchronized, and a
            // DESTROYED change that arrives later for this id finds nothing left to remove.
            session.invalidate();
        } catch (final IllegalStateException ise) {
            // already ended
        }
        getLog().info("Session (" + id + ") invalidated");
        return true;
    }

    private synchronized void add(final HttpSession session) {
        // A CREATED change for an id that is already held replaces the session, but the
        // LinkedHashMap keeps its first position.
        sessions.put(session.getId(), session);
    }

    private synchronized HttpSession remove(final String id) {
        return sessions.remove(id);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
