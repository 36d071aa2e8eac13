/*
 * Tracks web-service HTTP sessions under a key of the form JSESSIONID=<id>, adding each one when a
 * client session is created and dropping it when the message bus reports that the session was
 * destroyed. Authentication checks require the key to be registered, then push the session's
 * expiry forward by the configured timeout before reading its user. The map and the calls that
 * touch it are guarded by this object's monitor.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.User;
import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.sessions.HttpSessionChangeMessage;
import com.raldanor.server.utils.ServerUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ActiveSessions {

	public static final String SESSION_ATTRIBUTE_WS_SESSION = "ws.session";
	private static final String SESSION_ATTRIBUTE_TIMEOUT = "ws.session.timeout";
	private static final String COOKIE_NAME = "JSESSIONID";
	private static final String UPLOAD_SERVLET_URL = "/upload";

	/**
	 * Keyed by the getSessionID output, not the raw container id, so lookups must pass the full
	 * JSESSIONID=<id> string.
	 */
	private final Map<String, HttpSession> sessions = new HashMap<String, HttpSession>();

	ActiveSessions(MessageBus messageBus) {
		messageBus.registerReceiver(HttpSessionChangeMessage.class,
				new MessageReceiver() {

					public void receive(Message message) {
						HttpSessionChangeMessage msg = (HttpSessionChangeMessage) message;

						getLog().debug("Received message (" + msg + ")");
						// Only destruction removes an entry; other change types are ignored, so a
						// session stays mapped until the container destroys it.
						switch (msg.getChangeType()) {
						case DESTROYED:
							remove(msg.getSession());
							break;
						default:
							break;
						}
					}
				});
	}

	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}

	private synchronized void add(HttpSession session) {
		session.setAttribute(SESSION_ATTRIBUTE_WS_SESSION, true);

		sessions.put(getSessionID(session), session);
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug("Session (" + session.getId() + ") has been added");
		}
	}

	private synchronized void remove(HttpSession session) {
		sessions.remove(getSessionID(session));
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"Session (" + session.getId() + ") has been invalidated");
		}
	}

	synchronized HttpSession getSession(String sessionID) {
		return sessions.get(sessionID);
	}

	/**
	 * Not synchronized itself; the map update happens inside the synchronized add. The returned
	 * Session carries the same key the map uses.
	 */
	Session createSession(WSHttpServletRequestWrapper request) {
		HttpSession session = request.getSession();
		add(session);
		return new Session(getSessionID(session),
				getUploadURL(request));
	}

	String getUploadURL(HttpServletRequest request) {
		try {
			StringBuffer url = ServerUtils.getRootContextUrl(request);
			url.append(UPLOAD_SERVLET_URL);
			return url.toString();
		} catch (MalformedURLException e) {
			// fall back to the relative upload path
			return UPLOAD_SERVLET_URL;
		}
	}

	/**
	 * Called only from the synchronized refresh, so the map read happens under the lock.
	 */
	private void checkSession(String sessionID) throws InvalidSession {
		if (!sessions.containsKey(sessionID)) {
			throw new InvalidSession("Session ID '"
					+ sessionID
					+ "' is NOT valid. The Session might be expired or has been invalidated",
					sessionID);
		}
	}

	synchronized void refreshSessionTimeout(String sessionID)
			throws InvalidSession {
		checkSession(sessionID);
		refreshSessionTimeout(getSession(sessionID));
	}

	/**
	 * Sets the max inactive interval to the seconds already idle plus the timeout, so the session
	 * lives for the timeout from now. Example: a last access 30 s ago and a timeout of 600 give
	 * 630. An already invalidated session is silently left alone.
	 */
	void refreshSessionTimeout(HttpSession session) {
		try {
			int timeout = getLastAccessedTimeDelta(session)
					+ getTimeout(session);
			session.setMaxInactiveInterval(timeout);
			getLog().debug(
					"Session: " + getSessionID(session) + " - New timeout: "
							+ timeout + " seconds");
		} catch (InvalidSession iex) {
			// nothing to do: session already invalidated
		}
	}

	private int getLastAccessedTimeDelta(HttpSession session)
			throws InvalidSession {
		checkIsValid(session);
		return (int) ((System.currentTimeMillis() - session
				.getLastAccessedTime()) / 1000);
	}

	/**
	 * The servlet API throws IllegalStateException from getAttribute on an invalidated session;
	 * this turns that into InvalidSession.
	 */
	private void checkIsValid(HttpSession session) throws InvalidSession {
		try {
			session.getAttribute(SESSION_ATTRIBUTE_TIMEOUT);
		} catch (java.lang.IllegalStateException ise) {
			// session is already invalidated
			String sessionID = getSessionID(session);
			throw new InvalidSession("Session ID '"
					+ sessionID
					+ "' is NOT valid. The Session might be expired or has been invalidated",
					sessionID);
		}
	}

	/**
	 * Prefers the ws.session.timeout property; if it does not parse as an integer, the per-session
	 * value is used instead.
	 */
	private int getTimeout(HttpSession session) throws InvalidSession {
		try {
			return Integer.valueOf(Utils.getProperty(SESSION_ATTRIBUTE_TIMEOUT));
		} catch (NumberFormatException nfe) {
			getLog().warn("wrong "+SESSION_ATTRIBUTE_TIMEOUT+" value", nfe);
			return getTimeoutAsInteger(session);
		}
	}

	private int getTimeoutAsInteger(HttpSession session) throws InvalidSession {
		checkIsValid(session);
		Integer timeout = (Integer) session
				.getAttribute(SESSION_ATTRIBUTE_TIMEOUT);
		// The first call records the container's interval before refreshSessionTimeout changes it;
		// later calls reuse this stored base, otherwise each refresh would add the already grown
		// interval on top of itself.
		if (timeout == null) {
			// if no timeout has been set we use the default one, taken from the
			// session.
			timeout = session.getMaxInactiveInterval();
			session.setAttribute(SESSION_ATTRIBUTE_TIMEOUT, timeout);
			getLog().debug(
					"Session " + getSessionID(session) + " Initial timeout: "
							+ timeout);
		}
		return timeout;
	}

	synchronized boolean isAuthenticated(String sessionID, String authorityID)
			throws InvalidSession {
		// Throws InvalidSession for an unknown key and extends the timeout before the user lookup;
		// a missing user counts as not authenticated.
		refreshSessionTimeout(sessionID);
		HttpSession httpSession = getSession(sessionID);
		User user = (User) httpSession.getAttribute("user");
		return (user != null) ? user.isAuthenticated(authorityID) : false;
	}

	private String getSessionID(HttpSession session) {
		return COOKIE_NAME + "=" + session.getId();
	}
}
