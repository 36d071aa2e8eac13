/*
 * Checked exception for an SDF that cannot be read or holds an invalid service, optionally
 * wrapping the failure underneath.
 */
package com.raldanor.common.service;

/**
 * A service definition file could not be read or is not valid.
 */
@SuppressWarnings("serial")
public class SdfParsingException extends Exception
{
	public SdfParsingException(final String message)
	{
		super(message);
	}

	public SdfParsingException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
