/*
 * Static access point for logs, backed by one RaldaNorLoggerManager in a volatile field. The first
 * getLog with no manager set installs a WARN console manager, using double-checked locking so only
 * one default is built. release clears the field before releasing the old manager, so later calls
 * get a fresh default instead of the released one.
 */
package com.raldanor.common.utils.log;

/**
 * Hands out the logs of the running program through its logger manager; a console manager at
 * WARN level is used until one is set.
 */
public final class LogFactory
{
	private static volatile RaldaNorLoggerManager manager;

	private LogFactory()
	{
	}

	/**
	 * Installs the manager that hands out the logs.
	 */
	public static void setRaldaNorLoggerManager(final RaldaNorLoggerManager loggerManager)
	{
		manager = loggerManager;
	}

	/**
	 * @return the log of the class's category
	 */
	public static Log getLog(final Class<?> type)
	{
		return getLog(type.getName());
	}

	/**
	 * @return the log of the category
	 */
	public static Log getLog(final String category)
	{
		RaldaNorLoggerManager current = manager;
		if ( current == null )
		{
			synchronized ( LogFactory.class )
			{
				if ( manager == null )
				{
					manager = new ConsoleLoggerManager(ConsoleLoggerManager.WARN);
				}
				// Re-read inside the lock, since another thread may have set the field after the
				// first check.
				current = manager;
			}
		}
		return current.getLog(category);
	}

	/**
	 * Releases the manager's logs; the next call installs the default manager.
	 */
	public static void release()
	{
		final RaldaNorLoggerManager current = manager;
		manager = null;
		if ( current != null )
		{
			current.release();
		}
	}
}
