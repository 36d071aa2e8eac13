/*
 * Checked exception raised when a Source cannot be built, such as for a missing or unreadable
 * file.
 */
package com.raldanor.common.utils.sources;

/**
 * A source could not be made.
 */
@SuppressWarnings("serial")
public class SourceCreateException extends Exception
{
	public SourceCreateException(final String message)
	{
		super(message);
	}

	public SourceCreateException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
