/*
 * Turns the container's session lifecycle callbacks into bus messages. Both callbacks go through
 * publish, which looks up the message bus anew on every event and sends a message holding the
 * change type and the session itself. When no bus is registered, the event is logged as a warning
 * and dropped, so receivers never learn of it.
 */
package com.raldanor.server.sessions;

import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.sessions.HttpSessionChangeMessage.ChangeType;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Publishes an {@link HttpSessionChangeMessage} on the container's {@link MessageBus} when an HTTP
 * session is created or destroyed, so that the components tracking sessions (the web service's
 * active sessions) forget the ended ones. Declared in web.xml after the container's listener.
 */
public class HttpSessionChangeListener implements HttpSessionListener {

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
     */
    public void sessionCreated(final HttpSessionEvent event) {
        publish(ChangeType.CREATED, event.getSession());
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
     */
    public void sessionDestroyed(final HttpSessionEvent event) {
        publish(ChangeType.DESTROYED, event.getSession());
    }

    private void publish(final ChangeType changeType, final HttpSession session) {
        // The bus is not cached, so one that is registered after this listener was made is still
        // used.
        final MessageBus messageBus = Utils.locate(MessageBus.class);
        // No bus when the container failed to start: there is nobody to tell.
        if (messageBus == null) {
            getLog().warn("No message bus, session " + session.getId() + " " + changeType + " not published");
            return;
        }
        // Receivers get the session object itself, not just its id.
        messageBus.publish(new HttpSessionChangeMessage(changeType, session));
    }

    private Log getLog() {
        // The logger is fetched on each use and named after the runtime class.
        return LogFactory.getLog(getClass());
    }
}
