/*
 * Extends Utils with what the web application knows: its context name and the store of parsed
 * service definitions. The instance gets setup at start and setServiceDefinitionStore later. The
 * static helpers reach it through makeUtils, so an action lookup only succeeds when that instance
 * is a ServerUtils whose store is set; otherwise the lookup yields null and the output mode falls
 * back to XML. The remaining helpers read the servlet request: the root URL, the session's user,
 * the translated file path and its base URL.
 */
package com.raldanor.server.utils;

import com.raldanor.common.User;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The server side of {@link Utils}: knows the web application's context.
 */
public class ServerUtils extends Utils
{
	private final String rootContext;
	/**
	 * The field is volatile so that a store set after startup is seen by request threads, which
	 * read it in getActionInfo without locking. It stays null until setServiceDefinitionStore
	 * runs.
	 */
	private volatile ServiceDefinitionStore serviceDefinitionStore;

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
	 * Called once by the container composer when the web application starts: writes the Java
	 * version, the web application's directory and the installation directories to the
	 * diagnostics log.
	 * @param context the web application's servlet context
	 */
	public void setup(final ServletContext context)
	{
		final Log log = LogFactory.getLog("diagnostics");
		// The Java version check runs first, so its entries come before the location line in the
		// diagnostics log.
		checkJavaVersion(log);
		// getRealPath("/") can be null when the container cannot map the application to a
		// directory; the concatenation then writes "null".
		log.info("Web application '" + context.getContextPath() + "' in "
				+ context.getRealPath("/") + ", EF_ROOT " + getEfRoot() + ", EF_DATA_ROOT " + getEfDataRoot());
	}

	/**
	 * Called by the container composer with the container's store once the engine is registered.
	 * @param store the store holding the parsed service definitions
	 */
	public void setServiceDefinitionStore(final ServiceDefinitionStore store)
	{
		serviceDefinitionStore = store;
	}

	/**
	 * @param uri a service URI
	 * @param actionID an action id, void for the service's default action
	 * @return the action, or null when the store knows no such service or action
	 */
	public static ActionInfo getActionInfo(final String uri, final String actionID)
	{
		// An action can only be found when makeUtils returns a ServerUtils whose store is set;
		// with any other Utils, or before the store is set, the result is null.
		final Utils utils = makeUtils();
		final ServiceDefinitionStore store = utils instanceof ServerUtils ? ((ServerUtils) utils).serviceDefinitionStore : null;
		final ServiceInfo service = store == null ? null : store.getService(uri);
		// A null actionID is passed through as is; getTargetOutputMode relies on that to ask for a
		// service's default action.
		return service == null ? null : service.getAction(actionID);
	}

	/**
	 * @param header the client's EF_OUTPUT_MODE header (XML or REST), may be void
	 * @param uri the service URI, to find its default action when none is given
	 * @param action the action run, may be null
	 * @return the mode the header asks for, else the action's own, else XML
	 */
	public static ActionInfo.OutputMode getTargetOutputMode(final String header, final String uri, final ActionInfo action)
	{
		// The header is matched against the enum names ignoring case, so "rest" or "Rest" selects
		// REST. A null or unknown header matches nothing and the action decides.
		for ( ActionInfo.OutputMode mode : ActionInfo.OutputMode.values() )
		{
			if ( mode.name().equalsIgnoreCase(header) )
			{
				return mode;
			}
		}
		// Example: with no usable header and a null action, uri "//demo/run" looks up that
		// service's default action. When the store has none, the mode is XML.
		final ActionInfo target = action != null ? action : getActionInfo(uri, null);
		return target == null ? ActionInfo.OutputMode.XML : target.outputMode();
	}

	/**
	 * @return the output mode the request's EF_OUTPUT_MODE header asks for, else the action's own
	 */
	public static ActionInfo.OutputMode getTargetOutputMode(final HttpServletRequest request, final ActionInfo action)
	{
		// No service URI is passed, so only the header and the given action take part beyond the
		// store's answer for a null URI.
		return getTargetOutputMode(request.getHeader("EF_OUTPUT_MODE"), null, action);
	}

	/**
	 * @param request a request to the web application
	 * @return the URL of the web application's root, as the client reached it: scheme, host, port
	 *         and context path, without a trailing "/" (e.g. http://host:8080/raldanor)
	 * @throws MalformedURLException if the request's URL cannot be read
	 */
	public static StringBuffer getRootContextUrl(final HttpServletRequest request) throws MalformedURLException
	{
		// Rebuilding through URL keeps only the protocol and the authority (host and port as the
		// client sent them) and drops the servlet path and query. The context path is then
		// appended.
		final URL url = new URL(request.getRequestURL().toString());
		return new StringBuffer(url.getProtocol()).append("://").append(url.getAuthority())
				.append(request.getContextPath());
	}

	/**
	 * @return the user stored in the request's session (attribute "user"), or null when there is
	 *         no session or no user in it
	 */
	public static User getUserFrom(final HttpServletRequest request)
	{
		// getSession(false) never creates a session, so reading the user of an anonymous request
		// does not start one.
		final HttpSession session = request.getSession(false);
		// The cast throws ClassCastException if the attribute holds something other than a User.
		return session == null ? null : (User) session.getAttribute(User.USER_ID);
	}

	/**
	 * @return the path of the file the request names (its path translated)
	 */
	public static String getFileFromRequest(final HttpServletRequest request)
	{
		// getPathTranslated is null when the request has no extra path info or the container
		// cannot map it to a file.
		return request.getPathTranslated();
	}

	/**
	 * @return the URL of the file the request names, against which its relative references
	 *         resolve
	 */
	public static String getBasepath(final HttpServletRequest request)
	{
		final String file = getFileFromRequest(request);
		// A null path stays null. Otherwise File.toURI gives an absolute file: URI, ending in "/"
		// when it names an existing directory.
		return file == null ? null : new File(file).toURI().toString();
	}
}
