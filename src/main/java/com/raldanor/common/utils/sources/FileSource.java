/*
 * A Source on one file. The constructor checks that the file is a readable regular file and
 * records its current time, so the first wasModified answers false unless the file changed since.
 * Times come from FileTimestampCache, and each getInputStream opens a new stream that the caller
 * must close.
 */
package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file, whose modification time comes from the FileTimestampCache.
 */
public class FileSource extends AbstractSource
{
	private final File itsFile;

	/**
	 * @param file a readable file
	 * @throws SourceCreateException if the file does not exist or is not readable
	 */
	public FileSource(final File file) throws SourceCreateException
	{
		if ( file == null )
		{
			throw new IllegalArgumentException("Input File can not be NULL.");
		}
		// isFile is false for a directory as well as for a missing file.
		if ( !file.isFile() )
		{
			throw new SourceCreateException(String.format("The file (%s) does not exist.", file.getAbsolutePath()));
		}
		if ( !file.canRead() )
		{
			throw new SourceCreateException(String.format("The file (%s) is not readable.", file.getAbsolutePath()));
		}
		itsFile = file;
		setLastModified(getCurrentModified());
	}

	/** {@inheritDoc} */
	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(itsFile);
	}

	@Override
	protected long getCurrentModified()
	{
		return FileTimestampCache.getInstance().getTimestamp(itsFile);
	}

	@Override
	protected String resourceName()
	{
		return itsFile.getName();
	}

	/** {@inheritDoc} */
	public String toString()
	{
		return "FileSource[" + itsFile + "]";
	}
}
