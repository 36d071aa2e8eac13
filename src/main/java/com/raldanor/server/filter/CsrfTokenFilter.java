/*
 * Applies token-based CSRF checking by handing matching requests to OWASP CSRFGuard's
 * CsrfGuardFilter, and passes all other requests straight down the chain. A request is handed over
 * only when the token check property is on, the request is HTTP, its session is not marked
 * "ws.session", and its servlet path starts with neither /rest nor /download. init creates the
 * delegate and initialises it with this filter's configuration; destroy releases it.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.owasp.csrfguard.CsrfGuardFilter;

public class CsrfTokenFilter implements Filter {

	private boolean csrfTokenCheckEnabled;
	private CsrfGuardFilter owaspCsrfGuardFilter;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Any value other than "true", ignoring case, turns the token check off.
		this.csrfTokenCheckEnabled = Boolean.parseBoolean(Utils.getEfFilterCsrfTokenCheck());
		this.owaspCsrfGuardFilter = new CsrfGuardFilter();
		owaspCsrfGuardFilter.init(filterConfig);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (isCsrfCheckRequired(request)) {
			owaspCsrfGuardFilter.doFilter(request, response, chain);
		} else {
			chain.doFilter(request, response); 
		}
	}
	
	private boolean isCsrfCheckRequired(ServletRequest request) {
		if (isCsrfTokenCheckEnabled() && request instanceof HttpServletRequest) {
			HttpServletRequest r = (HttpServletRequest) request;
			// Prefix match, unlike CsrfFilter's exact match, so a servlet path of /restore is
			// skipped as well.
			return !isWsSession(r) && !r.getServletPath().startsWith("/rest") && !r.getServletPath().startsWith("/download");
		} else {
			return false;
		}
	}

	private boolean isCsrfTokenCheckEnabled() {
		return csrfTokenCheckEnabled;
	}
	
	/**
	 * If true, any CSRF check is skipped
	 */
	private boolean isWsSession(HttpServletRequest hrequest) {
		HttpSession session = hrequest.getSession(false);
		return session != null && session.getAttribute("ws.session") != null;
	}

	@Override
	public void destroy() {
		owaspCsrfGuardFilter.destroy();
		owaspCsrfGuardFilter = null;
	}

}
