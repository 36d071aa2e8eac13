package com.raldanor.common.utils.sources;

/**
 * Makes a Source from a system id.
 */
public interface SourceFactory
{
	/**
	 * @param systemID a URL or a path
	 * @return its source
	 */
	Source create(String systemID) throws SourceCreateException;
}
