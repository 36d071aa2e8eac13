/*
 * This servlet filter brackets each request with a TimingStatistics run while profiling is on.
 * Before the chain runs, it creates statistics named after the request and installs them through
 * TimingUtils. Afterwards it stops them with the session user's name, writes the result to the
 * profiling log and removes them. The finally block makes sure the stop and removal also happen
 * when the chain throws.
 */
package com.raldanor.timing;

import com.raldanor.common.User;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class TimingFilter implements Filter {

    /**
     * Fallback user name taken from the JVM's user.name property, wrapped in brackets; a process
     * running as "app" gives "[app]".
     */
    private static final String DEFAULT_USERNAME = "[" +
            System.getProperty("user.name") + "]";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nop
    }

    @Override
    public void destroy() {
        // nop
    }

    @Override
    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, final FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest httpRequest =
                (HttpServletRequest) servletRequest;
        startProfiling(httpRequest);
        try {
            chain.doFilter(servletRequest, servletResponse);
        } finally {
            stopProfiling(httpRequest);
        }
    }

    /**
     * Start timing statistics
     */
    private void startProfiling(final HttpServletRequest httpRequest) {
        if (TimingUtils.isProfiling()) {
            final TimingStatistics statistics = new TimingStatistics(
                    getUriFrom(httpRequest));
            TimingUtils.setTimingStatistics(statistics);
            // Statistics are installed before start, so advice reached during the request finds
            // them.
            statistics.start();
        }
    }

    /**
     * Return the request uri
     */
    private String getUriFrom(HttpServletRequest httpRequest) {
        // Precedence: the "_uri" parameter, then "_service", then the request URI.
        final String uri = httpRequest.getParameter("_uri");
        if (uri != null) {
            return uri;
        }

        final String service = httpRequest.getParameter("_service");
        if (service != null) {
            return service;
        }

        return httpRequest.getRequestURI();
    }

    /**
     * Stop timing statistics
     */
    private void stopProfiling(final HttpServletRequest httpRequest) {
        if (TimingUtils.isProfiling()) {
            final TimingStatistics statistics = TimingUtils
                    .getTimingStatistics();
            // Statistics may be missing here; removal still runs so the next request does not
            // inherit them.
            if (statistics != null) {
                final String user = getUserFrom(httpRequest);
                TimingUtils.writeProfilingLog(statistics.stop(user));
            }
            TimingUtils.removeStatistics();
        }
    }

    /**
     * @return user who initiated timing process
     */
    private String getUserFrom(HttpServletRequest httpRequest) {
        String username = getUsername(httpRequest);
        // Both a missing name and an empty name fall back to DEFAULT_USERNAME.
        if (username == null || username.isEmpty()) {
            username = DEFAULT_USERNAME;
        }

        return username;
    }

    /**
     * @return the username using the active session
     */
    private String getUsername(final HttpServletRequest httpRequest) {
        // Passing false avoids creating a session just to read the user.
        final HttpSession session = httpRequest.getSession(false);
        if (session == null) {
            return null;
        }

        final User user = (User) session.getAttribute("user");

        return user == null ? null : user.getUsername();
    }
}
