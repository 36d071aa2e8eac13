/*
 * Tags the logging context of each filtered request with the requesting user's name and a
 * sequential request number, then always passes the request on down the chain. Paths are tested
 * through the inherited findPath and isFilterable, and "/client" is returned as the excluded path.
 */
package com.raldanor.server.filter;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LoggingContext;
import com.raldanor.server.utils.ServerUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LoggingFilter extends RaldaNorPathBasedFilter {
    
    /**
     * Shared by every instance: the first filtered request gets 1, the next gets 2, and so on.
     */
    private static int tid = 1;
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        
        if (canFilter(request)) {
            addInformation((HttpServletRequest) request);
        }
        chain.doFilter(request, response);
    }
    
    @Override
    protected List<String> createExcludePaths() {
        // Returned as a new ArrayList copy, so the list handed back is resizable, unlike the
        // fixed-size Arrays.asList view.
        return new ArrayList<String>(Arrays.asList("/client"));
    }
    
    private boolean canFilter(final ServletRequest request) {
        return isFilterable(findPath((HttpServletRequest) request));
    }
    
    private void addInformation(final HttpServletRequest request) {
        final User user = ServerUtils.getUserFrom(request);
        // EF_USER is added only for a non-null user with a non-void username, while TID is added
        // for every filtered request.
        if (user != null && !Utils.isVoid(user.getUsername())) {
            LoggingContext.getCurrentLoggingContext().add("EF_USER", user.getUsername());
        }
        LoggingContext.getCurrentLoggingContext().add("TID", getTID());
    }
    
    private synchronized int getTID() {
        return tid++;
    }
}
