/*
 * Groups sources: its content comes from the first one added, its change from any of them. The
 * list is copy-on-write, so add may run while wasModified iterates.
 */
package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A group of sources, modified when any of them is. Its content is that of its first source.
 */
public class CompositeSource implements Source
{
	private final List<Source> sources = new CopyOnWriteArrayList<Source>();

	/**
	 * Adds a source to the group.
	 */
	public void add(final Source source)
	{
		sources.add(source);
	}

	/** {@inheritDoc} */
	public InputStream getInputStream() throws IOException
	{
		// An empty group has no content, and its wasModified always answers false.
		if ( sources.isEmpty() )
		{
			throw new IOException("Empty composite source");
		}
		return sources.get(0).getInputStream();
	}

	/**
	 * Asks every source, so that each records its new time.
	 */
	public boolean wasModified()
	{
		boolean modified = false;
		for ( Source source : sources )
		{
			// |= instead of || so every source is asked and records its time; stopping early would
			// leave later sources to report the same change on a later call.
			modified |= source.wasModified();
		}
		return modified;
	}

	/** {@inheritDoc} */
	public String toString()
	{
		return "CompositeSource" + sources;
	}
}
