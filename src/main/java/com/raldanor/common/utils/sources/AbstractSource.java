/*
 * Base for sources that detect change by comparing modification times: subclasses supply
 * getCurrentModified, and wasModified records each new time. Any difference counts, even a move to
 * an older time; the recorded time is 0 until a subclass sets it.
 */
package com.raldanor.common.utils.sources;

/**
 * A Source that remembers the modification time it last reported.
 */
public abstract class AbstractSource implements Source
{
	private long lastModified;

	/**
	 * Records the modification time now known.
	 */
	protected void setLastModified(final long lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * @return the modification time last recorded
	 */
	protected long lastModified()
	{
		return lastModified;
	}

	/**
	 * Compares the current modification time with the recorded one, and records it when it
	 * differs.
	 */
	public boolean wasModified()
	{
		final long current = getCurrentModified();
		if ( current != lastModified )
		{
			// Recording here makes the next call answer false until the time moves again.
			setLastModified(current);
			return true;
		}
		return false;
	}

	/**
	 * @return the resource's modification time now
	 */
	protected abstract long getCurrentModified();

	/**
	 * @return the resource's name, for messages
	 */
	protected abstract String resourceName();
}
