/*
 * Null-tolerant wrapper over an avalon Logger: each call forwards to the wrapped logger when one
 * is held and does nothing otherwise. The field is volatile, and each method copies it to a local
 * before the null test, so release() from another thread can turn the log silent without a
 * NullPointerException mid-call. Child logs wrap their own child Logger, so releasing a parent
 * does not silence children already handed out; an empty log hands out empty children.
 */
package com.raldanor.common.utils.log;

import org.apache.avalon.framework.logger.Logger;

/**
 * The product's log: wraps an avalon Logger. The empty Log, built with no Logger, writes nothing.
 */
public class Log implements Logger
{
	private volatile Logger logger;

	/**
	 * Builds the empty log, which writes nothing.
	 */
	public Log()
	{
		this(null);
	}

	/**
	 * @param logger the logger written to, null for none
	 */
	public Log(final Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * @return the wrapped logger, null for the empty log
	 */
	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * @param name the child category
	 * @return the log of the child category
	 */
	public Log getLog(final String name)
	{
		final Logger current = logger;
		return current == null ? new Log() : new Log(current.getChildLogger(name));
	}

	/**
	 * Detaches the wrapped logger: the log writes nothing from then on.
	 */
	public void release()
	{
		// Only drops the reference; the wrapped Logger itself is not closed or released.
		logger = null;
	}

	/**
	 * Goes through getLog, so the child is a Log with the same null handling.
	 */
	public Logger getChildLogger(final String name)
	{
		return getLog(name);
	}

	public void debug(final String message)
	{
		final Logger current = logger;
		if ( current != null ) current.debug(message);
	}

	public void debug(final String message, final Throwable throwable)
	{
		final Logger current = logger;
		if ( current != null ) current.debug(message, throwable);
	}

	public boolean isDebugEnabled()
	{
		final Logger current = logger;
		// The is*Enabled checks answer false on the empty log, so guarded message building is
		// skipped there.
		return current != null && current.isDebugEnabled();
	}

	public void info(final String message)
	{
		final Logger current = logger;
		if ( current != null ) current.info(message);
	}

	public void info(final String message, final Throwable throwable)
	{
		final Logger current = logger;
		if ( current != null ) current.info(message, throwable);
	}

	public boolean isInfoEnabled()
	{
		final Logger current = logger;
		return current != null && current.isInfoEnabled();
	}

	public void warn(final String message)
	{
		final Logger current = logger;
		if ( current != null ) current.warn(message);
	}

	public void warn(final String message, final Throwable throwable)
	{
		final Logger current = logger;
		if ( current != null ) current.warn(message, throwable);
	}

	public boolean isWarnEnabled()
	{
		final Logger current = logger;
		return current != null && current.isWarnEnabled();
	}

	public void error(final String message)
	{
		final Logger current = logger;
		if ( current != null ) current.error(message);
	}

	public void error(final String message, final Throwable throwable)
	{
		final Logger current = logger;
		if ( current != null ) current.error(message, throwable);
	}

	public boolean isErrorEnabled()
	{
		final Logger current = logger;
		return current != null && current.isErrorEnabled();
	}

	public void fatalError(final String message)
	{
		final Logger current = logger;
		if ( current != null ) current.fatalError(message);
	}

	public void fatalError(final String message, final Throwable throwable)
	{
		final Logger current = logger;
		if ( current != null ) current.fatalError(message, throwable);
	}

	public boolean isFatalErrorEnabled()
	{
		final Logger current = logger;
		return current != null && current.isFatalErrorEnabled();
	}
}
