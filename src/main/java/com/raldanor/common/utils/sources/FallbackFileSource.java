/*
 * A FileSource on the primary file when it is a readable regular file, else on the fallback, which
 * the FileSource constructor then checks.
 */
package com.raldanor.common.utils.sources;

import java.io.File;

/**
 * The primary file when it can be read, else the fallback file.
 */
public class FallbackFileSource extends FileSource
{
	/**
	 * @throws SourceCreateException if neither file can be read
	 */
	public FallbackFileSource(final File primary, final File fallback) throws SourceCreateException
	{
		// A null fallback reached here throws IllegalArgumentException rather than
		// SourceCreateException.
		super(primary != null && primary.isFile() && primary.canRead() ? primary : fallback);
	}
}
