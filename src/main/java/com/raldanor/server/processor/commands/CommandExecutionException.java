/*
 * Checked failure a trigger command raises; its message becomes the text of the ef:error.
 */
package com.raldanor.server.processor.commands;

/**
 * A command could not do what its tag asks.
 */
@SuppressWarnings("serial")
public class CommandExecutionException extends Exception
{
	public CommandExecutionException(final String message)
	{
		super(message);
	}
}
