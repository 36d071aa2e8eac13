package com.raldanor.server.utils;

import com.raldanor.common.utils.Utils;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * The server side of {@link Utils}: knows the web application's context.
 */
public class ServerUtils extends Utils
{
	private final String rootContext;

	/**
	 * @param rootContext the web application's context name, without "/"
	 */
	public ServerUtils(final String rootContext)
	{
		this.rootContext = rootContext;
	}

	@Override
	protected String rootContext()
	{
		return rootContext;
	}

	/**
	 * @return the path of the file the request names (its path translated)
	 */
	public static String getFileFromRequest(final HttpServletRequest request)
	{
		return request.getPathTranslated();
	}

	/**
	 * @return the URL of the file the request names, against which its relative references
	 *         resolve
	 */
	public static String getBasepath(final HttpServletRequest request)
	{
		final String file = getFileFromRequest(request);
		return file == null ? null : new File(file).toURI().toString();
	}
}
