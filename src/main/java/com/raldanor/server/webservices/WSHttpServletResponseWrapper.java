/*
 * Wraps a servlet response without changing any behaviour; instances are created only through the
 * static wrap factory because the constructor is private.
 */
package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class WSHttpServletResponseWrapper
		extends HttpServletResponseWrapper {

	private WSHttpServletResponseWrapper(final HttpServletResponse response) {
		super(response);
	}

	public static WSHttpServletResponseWrapper wrap(
			final HttpServletResponse response) {
		return new WSHttpServletResponseWrapper(response);
	}
}
