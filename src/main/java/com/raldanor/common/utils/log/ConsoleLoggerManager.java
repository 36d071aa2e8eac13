/*
 * Hands out Log instances backed by one Avalon console logger at a fixed level. The constructor
 * rejects any level outside the six constants and builds the shared Log; getLog rebuilds it on
 * demand after release, then asks it for the category.
 */
package com.raldanor.common.utils.log;

import org.apache.avalon.framework.logger.ConsoleLogger;

public class ConsoleLoggerManager implements RaldaNorLoggerManager
{
	public static final int DEBUG = ConsoleLogger.LEVEL_DEBUG;
	public static final int INFO  = ConsoleLogger.LEVEL_INFO;
	public static final int WARN  = ConsoleLogger.LEVEL_WARN;
	public static final int ERROR = ConsoleLogger.LEVEL_ERROR;
	public static final int FATAL = ConsoleLogger.LEVEL_FATAL;
	public static final int NONE  = ConsoleLogger.LEVEL_DISABLED;
	
	private Log itsLog;
	private final int itsLogLevel;
	
	public ConsoleLoggerManager(int logLevel)
	{
		// The check runs before the field is set, so an unknown level such as 99 throws "'99' is
		// an unknown log level." and no object is built.
		check(logLevel);
		itsLogLevel = logLevel;
		createLog(logLevel);
	}
	
	private void check(int logLevel) 
	{
		if ( logLevel!=DEBUG && logLevel!=INFO && logLevel!=WARN && 
				logLevel!=ERROR && logLevel!=FATAL && logLevel!=NONE)
		{
			throw new IllegalArgumentException("'" + logLevel + "' is an unknown log level.");
		}
	}

	private void createLog(int logLevel)
	{
		if ( itsLog==null )
		{
			itsLog = new Log(new ConsoleLogger(logLevel));
		}
	}


	@SuppressWarnings("rawtypes")
	public Log getLog(String category)
	{
		// release sets itsLog to null; this call rebuilds it with the stored level, so getLog
		// keeps working after release.
		createLog(itsLogLevel);
		return itsLog.getLog(category);
	}

	public void release()
	{
		itsLog = null;
	}
}
