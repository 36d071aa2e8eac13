/*
 * Adapts the project's Log to the commons-logging Log interface by forwarding each call. Commons
 * levels map one to one, except trace, which goes to debug, and fatal, which goes to fatalError.
 */
package com.raldanor.agent;

import org.apache.commons.logging.Log;

class RaldaNorCommonsLogImpl implements Log {
	/**
	 * Set once in the constructor; every method forwards to it.
	 */
	private com.raldanor.common.utils.log.Log theLog;

	// ----------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------

	RaldaNorCommonsLogImpl(com.raldanor.common.utils.log.Log log) {
		theLog = log;
	}

	// ----------------------------------------------------------
	// Public methods
	// ----------------------------------------------------------

	@Override
	public boolean isDebugEnabled() {
		return theLog.isDebugEnabled();
	}

	public boolean isErrorEnabled() {
		return theLog.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return theLog.isFatalErrorEnabled();
	}

	public boolean isInfoEnabled() {
		return theLog.isInfoEnabled();
	}

	public boolean isTraceEnabled() {
		// There is no separate trace level underneath, so trace is enabled exactly when debug is.
		return isDebugEnabled();
	}

	public boolean isWarnEnabled() {
		return theLog.isWarnEnabled();
	}

	public void trace(Object message) {
		// Passes a null Throwable to the two-argument form, which routes to debug.
		trace(message, null);
	}

	public void trace(Object message, Throwable t) {
		debug(message, t);
	}

	@Override
	public void debug(Object message) {
		// String.valueOf turns a null message into "null" rather than throwing.
		theLog.debug(String.valueOf(message));
	}

	public void debug(Object message, Throwable t) {
		theLog.debug(String.valueOf(message), t);
	}

	public void info(Object message) {
		theLog.info(String.valueOf(message));
	}

	public void info(Object message, Throwable t) {
		theLog.info(String.valueOf(message), t);
	}

	public void warn(Object message) {
		theLog.warn(String.valueOf(message));
	}

	public void warn(Object message, Throwable t) {
		theLog.warn(String.valueOf(message), t);
	}

	public void error(Object message) {
		theLog.error(String.valueOf(message));
	}

	@Override
	public void error(Object message, Throwable t) {
		theLog.error(String.valueOf(message), t);
	}

	public void fatal(Object message) {
		// Fatal is reported through fatalError.
		theLog.fatalError(String.valueOf(message));
	}

	public void fatal(Object message, Throwable t) {
		theLog.fatalError(String.valueOf(message), t);
	}
}
