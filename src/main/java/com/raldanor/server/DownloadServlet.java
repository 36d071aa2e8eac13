/*
 * Streams one file of a spooler's working directory to an HTTP client as an attachment. doGet
 * resolves the spooler from the uri parameter and answers 404 for anything it cannot serve. It
 * then checks the session user's read right, and only after that resolves the path through
 * findFile, which keeps it inside the working directory.
 */
package com.raldanor.server;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the files of the spoolers (the flows of the web service):
 * <code>/download?uri=SPOOLER[&amp;vroot=PLACE]&amp;path=RELATIVE PATH</code>. The place "spooler"
 * (the default) is the spooler's working directory. The user of the request's session must be
 * allowed to read the spooler, as for its listing.
 */
public class DownloadServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static final String SERVLET_PATH = "/download";
	private static final String SPOOLER_PLACE = "spooler";

	/**
	 * @return the path this servlet is mapped to in the web application
	 */
	public static String getServletPath()
	{
		return SERVLET_PATH;
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
	{
		final String uri = request.getParameter("uri");
		final String vroot = request.getParameter("vroot");
		final String path = request.getParameter("path");
		final SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
		final Spooler spooler = Utils.isVoid(uri) || repository == null ? null : repository.getSpooler(uri);
		// A missing, hidden or unknown spooler, an empty path and any place other than spooler all
		// give the same 404, so a hidden spooler looks absent.
		if ( spooler == null || spooler.isHidden() || Utils.isVoid(path)
				|| !(Utils.isVoid(vroot) || SPOOLER_PLACE.equals(vroot)) )
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		final File file;
		// The read check and the working directory lookup run together on the spooler's monitor.
		// The copy below runs after the monitor is released, so a long download does not hold it.
		synchronized ( spooler )
		{
			try
			{
				AuthorizationChecks.checkReadAuthorizationOnSpooler(ServerUtils.getUserFrom(request), spooler);
			}
			catch (final UnauthorizedOperationException e)
			{
				getLog().warn(e.getMessage());
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			file = findFile(spooler.getWorkingDirectory(), path);
		}
		if ( file == null )
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		final String type = getServletContext().getMimeType(file.getName());
		response.setContentType(type == null ? "application/octet-stream" : type);
		response.setContentLengthLong(file.length());
		// Double quotes are removed from the name so it cannot close the quoted filename value
		// early.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
		Files.copy(file.toPath(), response.getOutputStream());
	}

	/**
	 * @return the regular file at the relative path below the root, or null when there is none or
	 *         the path leads out of the root
	 */
	private static File findFile(final File root, final String relativePath)
	{
		try
		{
			final Path base = root.getAbsoluteFile().toPath().normalize();
			// Both paths are normalized before the prefix test, which compares whole name
			// elements. With base /w, "a/../b.txt" gives /w/b.txt and is served. "../etc/x" gives
			// /etc/x and is refused. "." gives the base itself, also refused. An absolute path
			// resolves to itself and fails the test.
			final Path target = base.resolve(relativePath).normalize();
			return target.startsWith(base) && !target.equals(base) && Files.isRegularFile(target) ? target.toFile() : null;
		}
		catch (final InvalidPathException e)
		{
			return null;
		}
	}

	private Log getLog()
	{
		return LogFactory.getLog(getClass());
	}
}
