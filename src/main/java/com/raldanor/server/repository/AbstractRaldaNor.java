/*
 * Handles one request for a service defined in a service definition file and turns the outcome
 * into a DOM document whose single root is returned: an ef:error, a login form, an empty ef:output
 * or a full ef:output. process runs its steps in a fixed order: parse the SDF named by the
 * request's translated path, authenticate against the service's or agent's authority, then pick
 * the action. run then builds the environment, may create a spooler, executes the service and
 * hands the finished document to the post-processor. Collaborators are looked up through
 * Utils.locate on each call, and any exception is logged and turned into an ef:error.
 */
package com.raldanor.server.repository;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.services.ScriptService;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs the services of the service definition files: finds the service in the request's SDF, runs
 * its action through the ServiceExecutor inside a new spooler, and post-processes the output. Its
 * collaborators come from the container.
 */
public abstract class AbstractRaldaNor implements RaldaNor
{
	private static final String EF_NS = OutputUtils.EF_NS;

	/**
	 * @return the edition of this RaldaNor
	 */
	public abstract String getVersion();

	/** {@inheritDoc} */
	public Node execute(final String uri, final HttpServletRequest request)
	{
		// Execution from here has no response object, so null is passed on to the authentication
		// manager.
		return process(uri, request, null, true);
	}

	/** {@inheritDoc} */
	public Node process(final String uri, final HttpServletRequest request, final HttpServletResponse response,
			final boolean mustExecute)
	{
		// Every return path below appends exactly one root element to this fresh document.
		final Document document = Utils.locate(DocParser.class).newDocument();
		try
		{
			final String sdf = request.getPathTranslated();
			if ( Utils.isVoid(sdf) )
			{
				return error(document, "Service not found", "no service definition file for (" + uri + ")");
			}
			final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
			store.parseSDF(sdf);
			final ServiceInfo serviceInfo = store.getService(sdf, uri);
			// Authentication comes before the mustExecute and unknown-service checks, so a request
			// that only checks access, or names a service missing from the SDF, must still pass
			// the authority first; in the latter case the agent's authority applies.
			final Node login = authenticate(document, uri, request, response, findAuthority(store, sdf, serviceInfo));
			if ( login != null )
			{
				return login;
			}
			final User user = findUser(request);
			// With mustExecute false the caller only wants to know that access is granted, so an
			// empty ef:output is returned without resolving the action.
			if ( !mustExecute )
			{
				return append(document, document.createElementNS(EF_NS, "ef:output"));
			}
			if ( serviceInfo == null )
			{
				return error(document, "Service not found", "(" + uri + ") is not defined in (" + sdf + ")");
			}
			final ActionInfo action = findAction(serviceInfo, request);
			if ( action == null )
			{
				return error(document, "Action not found", "(" + uri + ") has no such action");
			}
			return run(document, serviceInfo, action, request, user);
		}
		catch (final Exception e)
		{
			// Any failure ends here, including one from parsing the SDF or running the script; the
			// exception's message becomes the error text, or "null" when it has none.
			getLog().error("processing (" + uri + ")", e);
			return error(document, "Service execution error", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * @return the authority of the service, else (unknown service) the one of the SDF's agent
	 */
	private static String findAuthority(final ServiceDefinitionStore store, final String sdf, final ServiceInfo serviceInfo)
	{
		if ( serviceInfo != null )
		{
			return serviceInfo.getAuthority();
		}
		final AgentInfo agent = store.getAgent(sdf);
		return agent == null ? null : agent.getAuthority();
	}

	/**
	 * Authenticates the request against the authority when the session's user is not yet
	 * authenticated for it; success stores the user, bound to the authority, in the session.
	 *
	 * @return null when the request may go on, else the authority's login form: without errors
	 *         when the request carries no credentials, with an "Authentication Error" when they were
	 *         refused
	 */
	private static Node authenticate(final Document document, final String uri, final HttpServletRequest request,
			final HttpServletResponse response, final String authority)
	{
		// The authority is expanded before use; a void result means the service needs no login.
		final String name = Utils.expand(authority);
		final User current = ServerUtils.getUserFrom(request);
		// A session user who is already authenticated for this authority skips the authentication
		// manager, so it is not asked again on later requests.
		if ( Utils.isVoid(name) || (current != null && current.isAuthenticated(name)) )
		{
			return null;
		}
		final AuthorizationService service = Utils.locate(AuthenticationManager.class).authenticate(uri, request,
				response, name);
		final User user = service.getUser();
		if ( service.isAuthorized() && user != null )
		{
			// Binding the authority is what makes the isAuthenticated check above pass on later
			// requests.
			user.bind(name);
			// getSession(true) creates the session when needed, so the user is still there on the
			// next request.
			request.getSession(true).setAttribute(User.USER_ID, user);
			return null;
		}
		// The form belongs to another document, so it must be imported before it can be appended
		// here.
		return append(document, (Element) document.importNode(service.toNode(), true));
	}

	/**
	 * @return the user of the request's session, else one named after the server's own user
	 */
	private static User findUser(final HttpServletRequest request)
	{
		final User user = ServerUtils.getUserFrom(request);
		return user != null ? user : new User(System.getProperty("user.name"));
	}

	/**
	 * The action named by <code>_actionid</code>, else the one an option of the same name asks
	 * for, else the default action.
	 */
	private static ActionInfo findAction(final ServiceInfo serviceInfo, final HttpServletRequest request)
	{
		// An explicit _actionid wins even when it matches no action: whatever getAction returns
		// for it is used, with no fallback to the option scan below.
		final String actionId = request.getParameter("_actionid");
		if ( !Utils.isVoid(actionId) )
		{
			return serviceInfo.getAction(actionId);
		}
		// Otherwise the first action, in getActions order, whose id is present as a request
		// parameter is chosen.
		for ( ActionInfo action : serviceInfo.getActions() )
		{
			if ( request.getParameter(action.getId()) != null )
			{
				return action;
			}
		}
		// getAction(null) is how the default action is asked for.
		return serviceInfo.getAction(null);
	}

	private Node run(final Document document, final ServiceInfo serviceInfo, final ActionInfo action,
			final HttpServletRequest request, final User user) throws Exception
	{
		// Each option of the service that has request values becomes an environment variable, with
		// several values joined by spaces, so opt=a&opt=b gives opt="a b".
		final Map<String, String> environment = new HashMap<String, String>();
		for ( String option : serviceInfo.getOptionIds() )
		{
			final String[] values = request.getParameterValues(option);
			if ( values != null )
			{
				environment.put(option, String.join(" ", values));
			}
		}
		// The EF_ entries are put after the options, so an option with the same id cannot override
		// them.
		environment.put("EF_ROOT", Utils.getEfRoot());
		environment.put("EF_DATA_ROOT", Utils.getEfDataRoot());
		environment.put("EF_SERVICE_URI", serviceInfo.getURI());
		environment.put("EF_ACTION", action.getId());

		final SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
		Spooler spooler = null;
		// ttl decides the spooler: a negative value means none, zero a spooler that never expires,
		// and a positive value an expiry ttl ms from now, e.g. ttl 60000 at now 1000000 gives
		// 1060000.
		final long ttl = serviceInfo.getSpooler().timeToLive();
		if ( ttl >= 0 )
		{
			final long now = System.currentTimeMillis();
			spooler = repository.create(user, serviceInfo.getName(), "service", getSpoolersDir(),
					serviceInfo.getAgentInfo(), ttl == 0 ? Spooler.FOREVER : now + ttl,
					Collections.<Spooler.Metadata>emptyList());
			environment.put("EF_SPOOLER", spooler.getWorkingDirectory().getAbsolutePath());
			environment.put("EF_SPOOLER_URI", spooler.getURI());
			// The URI is also stored on the request, so later handling of the same request can
			// find the spooler.
			request.setAttribute("EF_SPOOLER_URI", spooler.getURI());
		}

		final Service service = Utils.locate(ServiceFactory.class).create(serviceInfo, action, environment, user);
		// The cast holds for both kinds of service DefaultServiceFactory makes, since
		// ScriptletService extends ScriptService.
		final ScriptService done = (ScriptService) Utils.locate(ServiceExecutor.class).execute(service);

		final Element output = document.createElementNS(EF_NS, "ef:output");
		output.setAttribute("uri", serviceInfo.getURI());
		output.setAttribute("action", action.getId());
		output.setAttribute(OutputUtils.EXIT_CODE, String.valueOf(done.exitCode()));
		final Element result = document.createElementNS(EF_NS, "ef:result");
		result.setAttribute("type", action.outputType());
		output.appendChild(result);
		// Only stdout goes into the output; the run's stderr is not used here.
		addResult(document, result, done.getStdout(), action);
		if ( spooler != null )
		{
			// The spooler's flow element follows the result inside ef:output.
			output.appendChild(OutputUtils.createFlow(document, spooler));
		}
		// The output must be the document root before the post-processor runs, since it is handed
		// the whole document.
		append(document, output);

		// The post-processor gets the repository, the log and the user under these keys and may
		// change the document in place, so the root is read only afterwards.
		final Map<String, Object> env = new HashMap<String, Object>();
		env.put("repository", repository);
		env.put("log", getLog());
		env.put("user", user);
		Utils.locate(RaldaNorPostProcessor.class).process(document, env);
		return document.getDocumentElement();
	}

	/**
	 * An XML result is read into the output, its processing instructions included; any other
	 * result is kept as text.
	 */
	private void addResult(final Document document, final Element result, final String stdout, final ActionInfo action)
			throws Exception
	{
		// An empty stdout is kept as text even for an XML action, since an empty string cannot be
		// parsed as a document.
		if ( action.isXmlResult() && !Utils.isVoid(stdout) )
		{
			final Document parsed = Utils.locate(DocParser.class).parse(new InputSource(new StringReader(stdout)));
			for ( Node child = parsed.getFirstChild(); child != null; child = child.getNextSibling() )
			{
				// DOM does not allow importing a document type node, so it is skipped; comments
				// and processing instructions around the root are carried over.
				if ( child.getNodeType() != Node.DOCUMENT_TYPE_NODE )
				{
					result.appendChild(document.importNode(child, true));
				}
			}
		}
		else
		{
			result.appendChild(document.createTextNode(stdout));
		}
	}

	/**
	 * @return the directory the spoolers are made in: <code>ef.spooler.dir</code>, by default
	 *         ${EF_DATA_ROOT}/spoolers
	 */
	private static File getSpoolersDir()
	{
		// The property value, or its default, is expanded, so ${EF_DATA_ROOT} in it becomes the
		// data root.
		return new File(Utils.expand(Utils.getProperty("ef.spooler.dir", "${EF_DATA_ROOT}/spoolers")));
	}

	private static Node append(final Document document, final Element root)
	{
		// appendChild fails on a document that already has a root, so this may be called only once
		// per document.
		document.appendChild(root);
		return root;
	}

	private static Node error(final Document document, final String title, final String message)
	{
		return append(document, OutputUtils.createError(document, title, message));
	}

	private Log getLog()
	{
		// The log is named after the runtime class, so it belongs to the edition subclass.
		return LogFactory.getLog(getClass());
	}
}
