/*
 * Rejects cross-origin requests that could change state, by comparing the scheme, host and port of
 * the Origin header (or of Referer when Origin is empty) against two sets of origins: those
 * configured in properties, and those rebuilt from the request's own Host and X-Forwarded-*
 * headers. init reads the properties once and must run before doFilter, because every request
 * reads the resulting fields. doFilter asks isCsrfCheckRequired whether a request is checked and
 * passSameOriginCheck whether it passes, and answers a failure with 403. A passing GET with no
 * source origin is marked with a request attribute, so doFilter redirects it to its own URI
 * instead of continuing the chain.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CsrfFilter implements Filter {

	/**
	 * Set by passSameOriginCheck and read by doFilter within the same request; only its presence
	 * matters, not its value.
	 */
	private final static String DO_SEND_REDIRECT_ATTR = "ef_csrf_doSendRedirect";
	private final static String _SERVICE_PARAM = "_service";
	private final static String _URI_PARAM = "_uri";
	private final static String SCHEME_SEP = "://";
	private final static char PORT_SEP = ':';
	/**
	 * Only headers2String reads these, for the debug dump and in this order; they play no part in
	 * the check.
	 */
	private final static String[] REQUEST_HEADERS = {"Origin", "Referer", "Host", "X-Forwarded-Host", "X-Forwarded-Proto", "X-Forwarded-Port"};

	/**
	 * Compared by exact string equality in isExcludedPath; filled in init and emptied in destroy.
	 */
	private final Set<String> excludedPaths = new HashSet<String>();
	/**
	 * Master switch: isCsrfCheckEnabled returns this flag, so when it is false doFilter checks
	 * nothing.
	 */
	private boolean sameOriginCheckEnabled;
	/**
	 * Read-only after init; entries that failed to parse are simply absent.
	 */
	private Set<BaseUrlTuple> targetOrigins;
	/**
	 * When true, a GET with neither Origin nor Referer passes without the redirect marker.
	 */
	private boolean allowAccessWithNoOrigin;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// External resources that call the EF Server from a different origin, i.e.
		// with a referer that doesn't match the EF server
		excludedPaths.add("/efws");
		excludedPaths.add("/rest");
		excludedPaths.add("/download");
		// A missing property gives "true" here and "false" on the next line; parseBoolean reads
		// any value other than "true", ignoring case, as false.
		sameOriginCheckEnabled = Boolean.parseBoolean(Utils.getProperty("ef.filter.csrf.sameOriginCheck", "true"));
		allowAccessWithNoOrigin = Boolean.parseBoolean(Utils.getProperty("ef.filter.csrf.allowAccessWithNoOrigin", "false"));
		// No default is given; a void value leads parseTargetOriginList to return an empty set, so
		// only request-derived origins can match.
		String targetOriginsConf = Utils.getProperty("ef.filter.csrf.targetOrigins");
		targetOrigins = Collections.unmodifiableSet(parseTargetOriginList(targetOriginsConf));

		getLog().info(String.format("Initialization parameters: \n\texcluded paths (%s)" + 
				"\n\tef.filter.csrf.sameOriginCheck (%s)" +
				"\n\tef.filter.csrf.targetOrigins (%s)" +
				"\n\tef.filter.csrf.allowAccessWithNoOrigin (%s)", 
				excludedPaths, sameOriginCheckEnabled, targetOrigins, allowAccessWithNoOrigin));
	}

	private Set<BaseUrlTuple> parseTargetOriginList(String urlList) {
		Set<BaseUrlTuple> butSet = new LinkedHashSet<BaseUrlTuple>();
		if (!Utils.isVoid(urlList)) {
			// The regex removes spaces on either side of each comma, and trim removes the spaces
			// at both ends.
			for (String url : urlList.trim().split(" *, *")) {
				if (!Utils.isVoid(url)) {
					try {
						butSet.add(BaseUrlTuple.parse(url));
					} catch (URISyntaxException exc) {
						getLog().error("Error parsing the targetOrigins configuration parameter: " + exc.getMessage());
					}
				}
			}
		}
		return butSet;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		// When the check is off or the request does not qualify, the request goes straight down
		// the chain.
		if (isCsrfCheckEnabled() && isCsrfCheckRequired(request)) {
		
			// These casts rely on isCsrfCheckRequired having returned true only for an
			// HttpServletRequest.
			HttpServletRequest hrequest = (HttpServletRequest) request;
			HttpServletResponse hresponse = (HttpServletResponse) response;

			if (!passCsrfCheck(hrequest)) {
				// Returning here stops the chain, so the target resource never sees a rejected
				// request.
				hresponse.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			} else {
				// Only an origin-less GET sets this attribute, and only when
				// allowAccessWithNoOrigin is false. The redirect goes to getRequestURI, which
				// carries no query string, so a GET that was checked only because of ?_service=x
				// comes back without that parameter.
				if (hrequest.getAttribute(DO_SEND_REDIRECT_ATTR) != null) {
					hresponse.sendRedirect(hrequest.getRequestURI());
					return;
				}
			}
		}
		chain.doFilter(request, response); 
	}

	/**
	 * A request is checked only if it is HTTP, its servlet path is not excluded and its session is
	 * not marked "ws.session". It must also be a POST or carry a _uri or _service parameter. For
	 * example, a plain GET to /app passes unchecked, while the same GET with ?_uri=a is checked.
	 */
	private boolean isCsrfCheckRequired(ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest hrequest = (HttpServletRequest) request;
			return !isExcludedPath(hrequest) && 
					!isWsSession(hrequest) && 
					("POST".equals(hrequest.getMethod()) || 
					(isServiceRequired(hrequest) || isDownloadRequired(hrequest)));
		}
		return false;
	}


	/**
	 * If true, any CSRF check is skipped
	 */
	private boolean isWsSession(HttpServletRequest hrequest) {
		// getSession(false) avoids creating a session just to test it; with no session the request
		// is never a ws session.
		HttpSession session = hrequest.getSession(false);
		return session != null && session.getAttribute("ws.session") != null;
	}

	private boolean isServiceRequired(HttpServletRequest hrequest) {
		// Presence alone counts: an empty parameter value still makes the request checked.
		return (hrequest.getParameter(_URI_PARAM) != null) || (hrequest.getParameter(_SERVICE_PARAM) != null);
	}

	private boolean isDownloadRequired(HttpServletRequest hrequest) {
		return "/download".equals(hrequest.getServletPath());
	}

	// Some browsers or environments may possibly omit all of both Origin and Referral headers. 

	private boolean passCsrfCheck(HttpServletRequest request) {
		// Starts as a pass so that nothing is rejected while the same-origin check is off.
		boolean passed = true;
		if (sameOriginCheckEnabled) {
			passed = passSameOriginCheck(request);
		}
		return passed;
	}

	/**
	 * CSRF check options
	 */
	private boolean isCsrfCheckEnabled() {
		return sameOriginCheckEnabled;
	}

	// The sourceOrigin is taken from the Origin header value or, if missing, the Referer header value.
	// Returns true if:
	//	there is no sourceOrigin, the request is a GET and not a download
	//	@sourceOrigin matches one of the configured targetOrigins
	//	@sourceOrigin matches one of the targetOrigins built from the request
	//	(scheme + Host, X-Forwarded-Proto + Host [+ X-Forwarded-Port], X-Forwarded-Proto + X-Forwarded-Host)
	// Otherwise false.
	// When a redirect is required, DO_SEND_REDIRECT_ATTR request attributes is set. A 403 http error is send otherwise.
	private boolean passSameOriginCheck(HttpServletRequest request) {
		logDumpRequest(request);

		BaseUrlTuple sourceOrigin;
		try {
			// An Origin or Referer that is present but cannot be parsed fails the check outright;
			// it is not treated as absent.
			sourceOrigin = getSourceOrigin(request);
		} catch(ParseRequestPropertyException exc) {
			getLog().error("Error retrieving sourceOrigin from request. " + exc.getMessage());
			return false;
		}

		// For example, a GET with ?_service=x and neither header passes here. With
		// allowAccessWithNoOrigin false, doFilter then redirects it instead of serving it.
		if (sourceOrigin == null && "GET".equals(request.getMethod()) && !isDownloadRequired(request)) {
			if (!allowAccessWithNoOrigin) {
				request.setAttribute(DO_SEND_REDIRECT_ATTR, true); // a redirect will be performed
			}
			if (getLog().isDebugEnabled()) {
				getLog().debug(String.format("CSRF Filter Ok %s- HttpServletRequest(%s), sourceOrigin (null), redirect (%s)", 
						!allowAccessWithNoOrigin ? "with no service " : "", 
						commonForLog(request), !allowAccessWithNoOrigin));
			}			
			return true;
		} 

		// Any other request without a source origin fails, for example a POST, or a GET to
		// /download.
		if (sourceOrigin == null) {
			if (getLog().isWarnEnabled()) {
				getLog().warn(String.format("CSRF Filter Failed - HttpServletRequest(%s), sourceOrigin (null)", 
						commonForLog(request)));
			}
			return false;
		}

		for (BaseUrlTuple targetOrigin : targetOrigins) {
			if (sourceOrigin.equals(targetOrigin)) {
				if (getLog().isDebugEnabled()) {
					getLog().debug(String.format("CSRF Filter Ok - HttpServletRequest(%s), sourceOrigin matches configured targetOrigin (%s)", 
							commonForLog(request), targetOrigin));
				}
				return true;
			}
		}
		
		// Built only after the configured origins miss, so the forwarded headers are never parsed
		// when a configured origin already matches.
		Set<BaseUrlTuple> targetOriginCandidates = getTargetOriginCandidates(request);

		for (BaseUrlTuple targetOrigin : targetOriginCandidates) {
			if (sourceOrigin.equals(targetOrigin)) {
				if (getLog().isDebugEnabled()) {
					getLog().debug(String.format("CSRF Filter Ok - HttpServletRequest(%s), sourceOrigin matches request targetOrigin (%s)", 
							commonForLog(request), targetOrigin));
				}
				return true;
			}
		}

		if (getLog().isWarnEnabled()) {
			getLog().warn(String.format("CSRF Filter Failed - HttpServletRequest(%s), sourceOrigin (%s) doesn't match neither configured targetOrigins (%s) nor targetOrigins from request (%s)", 
					commonForLog(request), sourceOrigin, targetOrigins, targetOriginCandidates));
		}
		return false;
	}

	/**
	 * Runs for every checked request but formats the output only when debug logging is on.
	 */
	private void logDumpRequest(HttpServletRequest request) {
		if (getLog().isDebugEnabled()) {
			String scheme = request.getScheme();
			String servletPath = request.getServletPath();
			getLog().debug(String.format("HttpServletRequest( %s\nscheme (%s), servletPath (%s)\nHeaders(%s) )",
					commonForLog(request),
					scheme, servletPath, headers2String(request))
					);
		}
	}

	private String commonForLog(HttpServletRequest request) {
		String method = request.getMethod();
		String requestURI = request.getRequestURI();
		// For example, GET /app/x?a=1 is logged as "GET /app/x ? a=1".
		String query = request.getQueryString() != null ? (" ? " + request.getQueryString()) : "";
		return String.format("%s %s%s", method, requestURI, query);
	}

	private String headers2String(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		for (String header : REQUEST_HEADERS) {
			sb.append(String.format(" %s (%s),", header, request.getHeader(header)));
		}
		// Turns the trailing comma into a space; REQUEST_HEADERS is not empty, so the buffer is
		// never empty here.
		sb.setCharAt(sb.length() - 1, ' ');
		return sb.toString();
	}

	private Set<BaseUrlTuple> getTargetOriginCandidates(HttpServletRequest request) {
		Set<BaseUrlTuple> targetOriginCands = new LinkedHashSet<BaseUrlTuple>();

		// Servlet header lookup ignores case, so these lower-case names match Host and
		// X-Forwarded-*.
		String host = request.getHeader("host");
		String xForwardedHost = request.getHeader("x-forwarded-host");
		String reqScheme = request.getScheme();
		String xForwardedProto = request.getHeader("x-forwarded-proto");
		String xForwardedPort = request.getHeader("x-forwarded-port");

		try {
		if (host != null) {
			targetOriginCands.add(parseUrlTuple(reqScheme + SCHEME_SEP + host, "scheme + Host header"));

			if (xForwardedHost == null && xForwardedProto != null) {
				String xhost;
				if (xForwardedPort != null) {
					// Removes any port from Host before appending the forwarded port, so
					// "app:8080" becomes "app:443" rather than "app:8080:443".
					int portIdx = host.indexOf(PORT_SEP);
					xhost = (portIdx > 0 ? host.substring(0, portIdx) : host) + PORT_SEP + xForwardedPort;
				} else {
					xhost = host;
				}
				targetOriginCands.add(parseUrlTuple(xForwardedProto + SCHEME_SEP + xhost,
						"headers X-Forwarded-Proto + Host" + (xForwardedPort != null ? " + X-Forwarded-Port" : "")));
			}
		}

		// Does not depend on Host: a request with no Host header but both forwarded headers still
		// gets this candidate.
		if (xForwardedHost != null && xForwardedProto != null) {
			targetOriginCands.add(parseUrlTuple(xForwardedProto + SCHEME_SEP + xForwardedHost,
					"headers X-Forwarded-Proto + X-Forwarded-Host"));
		}
		} catch(ParseRequestPropertyException exc) {
			getLog().error("Error retrieving targetOrigins from request. " + exc.getMessage());
		}

		return targetOriginCands;
	}

	// May return null
	private BaseUrlTuple getSourceOrigin(HttpServletRequest request) throws ParseRequestPropertyException {

		// Origin takes precedence over Referer, and an empty Origin falls through to Referer.
		// parse keeps only the scheme, host and port of a full Referer URL.
		String origin = request.getHeader("origin");
		String referer = request.getHeader("referer");
		BaseUrlTuple sourceOrigin;
		if (!Utils.isVoid(origin)) {
			sourceOrigin = parseUrlTuple(origin, "header Origin");
		} else if (!Utils.isVoid(referer)) {
			sourceOrigin = parseUrlTuple(referer, "header Referer");
		} else {
			sourceOrigin = null;
		}
		return sourceOrigin;
	}

	/**
	 * Tags the parse error with the header it came from, for the messages the callers log.
	 */
	private BaseUrlTuple parseUrlTuple(String urlStr, String reqProperty) throws ParseRequestPropertyException {
		try {
			return BaseUrlTuple.parse(urlStr);
		} catch(URISyntaxException use) {
			throw new ParseRequestPropertyException(reqProperty, use);
		}
	}

	/**
	 * Exact match on the servlet path: a servlet path of /rest is excluded, but /rest2 is not.
	 */
	private boolean isExcludedPath(HttpServletRequest request) {
		String path = request.getServletPath();
		for (String exclusion : excludedPaths) {
			if (path.equals(exclusion)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void destroy() {
		excludedPaths.clear();
	}

	/**
	 * Looked up on each call rather than kept in a field.
	 */
	private Log getLog() {
		return LogFactory.getLog(this.getClass());
	}

	/**
	 * Checked exception that names which request value failed to parse; callers catch it and log
	 * its message.
	 */
	private static class ParseRequestPropertyException extends Exception {

		ParseRequestPropertyException(String reqProperty, URISyntaxException use) {
			super(String.format("Error parsing request %s: %s", reqProperty, use.getMessage()), use);
		}
	}

	static class BaseUrlTuple {
		private final String scheme;
		private final String host;
		private final int port;

		BaseUrlTuple(String scheme, String host, int port) {
			// The port must be positive, so a URL with no explicit port and a scheme other than
			// http or https (schemeToPort gives -1) is rejected here with
			// IllegalArgumentException, which parse reports as a URISyntaxException.
			if (scheme == null || host == null || port <= 0) {
				throw new IllegalArgumentException(String.format("At least one argument is invalid: scheme (%s), host (%s), port (%s)",scheme, host, port));
			}
			this.scheme = scheme.trim();
			this.host = host.trim();
			this.port = port;
		}

		static BaseUrlTuple parse(String uriStr) throws URISyntaxException {
			if (uriStr == null) {
				throw new IllegalArgumentException("Invalid null string");
			}
			int schemeSepIdx = uriStr.indexOf(SCHEME_SEP);
			// An index of 0 means an empty scheme, as in "://h", which is rejected too.
			if (schemeSepIdx <= 0) {
				throw new URISyntaxException(uriStr, String.format("Cannot find scheme declaration <scheme>%s in uri (%s)", SCHEME_SEP, uriStr), 0);
			}
			final int hostIdx = schemeSepIdx + SCHEME_SEP.length();
			int slashIdx = uriStr.indexOf('/', hostIdx);
			final int endBaseIdx = slashIdx > 0 ? slashIdx : uriStr.length();
			if (!(hostIdx < endBaseIdx)) {
				throw new URISyntaxException(uriStr, String.format("Cannot find host in uri (%s)", uriStr), hostIdx);
			}
			String baseUrl = uriStr.substring(0, endBaseIdx);
			// indexOf's -1 becomes 0, so hasPort is false when no ':' follows the first host
			// character. A port that is not a number, or none where the scheme has no default,
			// is reported as a URISyntaxException.
			int portIdx = baseUrl.indexOf(PORT_SEP, hostIdx + 1) + 1;
			boolean hasPort = portIdx > 0;
			String scheme = baseUrl.substring(0, schemeSepIdx);
			String host = baseUrl.substring(hostIdx, hasPort ? portIdx - 1 : endBaseIdx);
			try {
				int port = hasPort ? Integer.parseInt(baseUrl.substring(portIdx, endBaseIdx)) : schemeToPort(scheme);

				return new BaseUrlTuple(scheme, host, port);
			} catch (IllegalArgumentException iae) {
				throw new URISyntaxException(uriStr, iae.getMessage());
			}
		}

		/**
		 * Matching ignores case; -1 for any scheme other than http and https.
		 */
		static int schemeToPort(String scheme) {
			if ("http".equalsIgnoreCase(scheme))
				return 80;
			else if ("https".equalsIgnoreCase(scheme))
				return 443;
			else
				return -1;
		}

		@Override
		public String toString() {
			return String.format("BaseUrlTuple[ scheme (%s), host (%s), port (%d) ]", scheme, host, port);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((host == null) ? 0 : host.hashCode());
			result = prime * result + port;
			result = prime * result + ((scheme == null) ? 0 : scheme.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object baseUrl) {
			if (this == baseUrl)
				return true;
			if (!(baseUrl instanceof BaseUrlTuple))
				return false;
			BaseUrlTuple other = (BaseUrlTuple) baseUrl;
			// The constructor rejects null scheme and host, so these calls cannot meet a null
			// field.
			return scheme.equalsIgnoreCase(other.scheme) && host.equalsIgnoreCase(other.host) && port == other.port;
		}
	}
}
