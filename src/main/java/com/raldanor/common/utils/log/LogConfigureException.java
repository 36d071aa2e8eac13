/*
 * Checked exception for a failure to configure the logs, with an optional cause.
 */
package com.raldanor.common.utils.log;

/**
 * The logs could not be configured.
 */
@SuppressWarnings("serial")
public class LogConfigureException extends Exception
{
	public LogConfigureException(final String message)
	{
		super(message);
	}

	public LogConfigureException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
