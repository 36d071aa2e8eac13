/*
 * Compresses responses and accepts compressed request bodies by swapping gzip wrappers in around
 * the request and response before passing them down the filter chain. A request is wrapped when
 * its Content-Encoding header contains "gzip". A response is wrapped when Accept-Encoding contains
 * "gzip" and the request path contains no entry of the exclusion set filled in init. After the
 * chain returns, finish is called on a wrapped response.
 */
package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GZipFilter implements Filter {
    
    static final String ACCEPT_ENCODING = "Accept-Encoding";
    static final String CONTENT_ENCODING = "Content-Encoding";
    static final String GZIP = "gzip";
    
    /**
     * Entries are added by init and removed by destroy. They are matched as substrings of the
     * request path, not as prefixes.
     */
    private final Set<String> excludePathsSet = new HashSet<String>();
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig config) throws ServletException {
        excludePathsSet.add("/efws");
        excludePathsSet.add("/download");
    }
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
     * javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        getLog().debug("GZipFilter before wrapping");
        // The request is wrapped first, and the response decision then reads Accept-Encoding
        // through whatever object that step returned.
        request = wrap(request);
        response = wrap(request, response);
        getLog().debug("GZipFilter after wrapping");
        
        getLog().debug("GZipFilter before doFilter");
        chain.doFilter(request, response);
        getLog().debug("GZipFilter after doFilter");
        getLog().debug("Response class is " + response.getClass().getName() + ", hashCode " + response.hashCode() + ", response: " + response
                + ", isCommitted=" + response.isCommitted());
        // finish runs only after the chain returns normally; if the chain throws, it is not
        // reached.
        finish(request, response);
    }
    
    private void finish(ServletRequest request, ServletResponse response) throws IOException {
        getLog().debug("GZipFilter finish");
        // An unwrapped response, such as one for an excluded path or a client that did not offer
        // gzip, needs no finishing step.
        if (response instanceof GZipResponseWrapper) {
            ((GZipResponseWrapper) response).finish();
        }
    }
    
    private ServletResponse wrap(ServletRequest request, ServletResponse response) {
        HttpServletRequest hRequest = (HttpServletRequest) request;
        if (!excludeResponseCompression(hRequest) && isGZip(hRequest.getHeader(ACCEPT_ENCODING))) {
            getLog().debug("wrapped response");
            return new GZipResponseWrapper((HttpServletResponse) response);
        } else {
            return response;
        }
    }
    
    private boolean excludeResponseCompression(final HttpServletRequest request) {
        return isIncludedOnExclusionList(findPath(request));
    }
    
    private boolean isIncludedOnExclusionList(final String path) {
        for (final String exclusion : excludePathsSet) {
            // This is a substring test, so "/efws" matches "/efws/x" and also "/myefws". The first
            // match ends the loop.
            if (path.contains(exclusion)) {
                return true;
            }
        }
        return false;
    }
    
    private String findPath(final HttpServletRequest request) {
        
        // Prefers the servlet path, falls back to the path info, and returns "" when both are
        // void. A request with neither is therefore never excluded, since "" contains none of the
        // entries.
        String path = request.getServletPath();
        
        if (Utils.isVoid(path)) {
            path = request.getPathInfo();
            if (Utils.isVoid(path)) {
                path = "";
            }
        }
        
        return path;
    }
    
    private ServletRequest wrap(ServletRequest request) {
        HttpServletRequest hRequest = (HttpServletRequest) request;
        if (isGZip(hRequest.getHeader(CONTENT_ENCODING))) {
            getLog().debug("wrapped request");
            return new GZipRequestWrapper(hRequest);
        } else {
            return request;
        }
    }
    
    private boolean isGZip(String header) {
        // This is a case-sensitive substring test: "gzip, deflate" and "x-gzip" count, "GZIP" does
        // not.
        return !Utils.isVoid(header) && header.contains(GZIP);
    }
    
    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        excludePathsSet.clear();
    }
    
    /**
     * A logger is looked up on every call rather than kept in a field.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
    
}
