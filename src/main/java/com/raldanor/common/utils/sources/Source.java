package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A readable resource that tells when it has changed.
 */
public interface Source
{
	/**
	 * @return a new stream on the resource's content
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * @return true when the resource changed since the last call that answered true (or since its
	 *         creation)
	 */
	boolean wasModified();
}
