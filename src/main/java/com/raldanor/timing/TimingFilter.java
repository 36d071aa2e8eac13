/*
 * Servlet filter that brackets each request with profiling. Before the chain runs, it installs
 * fresh TimingStatistics named after the request and starts the clock. Afterwards it stops the
 * statistics with the user's name, writes them to the profiling log and removes them from the
 * thread context. Nothing is done while profiling is off.
 */
package com.raldanor.timing;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * {@link Filter} implementation to handle {@link TimingStatistics}
 * on the server.
 */
public class TimingFilter implements Filter {

    /**
     * Used when no user name is known; for example, a JVM running as user svc gives "[svc]".
     */
    private static final String DEFAULT_USERNAME = //
            '[' + System.getProperty("user.name") + ']';

    @Override
    public void init(FilterConfig config) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) //
            throws IOException, ServletException {
        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        startProfiling(httpRequest);
        // stopProfiling runs in finally, so the thread's statistics are logged and removed even
        // when the chain throws.
        try {
            chain.doFilter(request, response);
        } finally {
            stopProfiling(httpRequest);
        }
    }

    private void startProfiling(HttpServletRequest request) {
        if (TimingUtils.isProfiling()) {
            final TimingStatistics statistics = new TimingStatistics(getUriFrom(request));
            TimingUtils.setTimingStatistics(statistics);
            statistics.start();
        }
    }

    /**
     * The "_uri" parameter takes precedence over "_service", and "_service" over the request URI
     * path.
     */
    private String getUriFrom(HttpServletRequest httpRequest) {
        String uri = httpRequest.getParameter("_uri");
        if (uri != null) {
            return uri;
        }
        uri = httpRequest.getParameter("_service");
        if (uri != null) {
            return uri;
        }
        return httpRequest.getRequestURI();
    }

    private void stopProfiling(HttpServletRequest request) {
        if (TimingUtils.isProfiling()) {
            final TimingStatistics timingStatistics = //
                    TimingUtils.getTimingStatistics();
            if (timingStatistics != null) {
                TimingUtils.writeProfilingLog( //
                        timingStatistics.stop(getUserFrom(request)) //
                );
            }
            // Removing the entry keeps this request's statistics from staying in the thread
            // context after it ends.
            TimingUtils.removeStatistics();
        }
    }

    private String getUserFrom(HttpServletRequest request) {
        String username = getUsername(request);
        if (username == null || username.isEmpty()) {
            username = DEFAULT_USERNAME;
        }
        return username;
    }

    /**
     * The context user is preferred, and the session's "user" attribute is the fallback.
     * getSession(false) means no session is created just for this lookup.
     */
    private String getUsername(HttpServletRequest request) {
        User user = ContextUtils.getContext().getUser();
        if (user == null) {
            final HttpSession session = request.getSession(false);
            if (session == null) {
                return null;
            }
            user = (User) session.getAttribute("user");
        }
        return user == null ? null : user.getUsername();
    }
}
