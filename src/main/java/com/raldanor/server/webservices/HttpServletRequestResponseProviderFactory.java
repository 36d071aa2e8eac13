package com.raldanor.server.webservices;

import com.raldanor.server.webservices.axis.AxisHttpServletRequestResponseProvider;

/**
 * A factory class for retrieving an instance of an
 * HttpServletRequestResponseProvider. This implementation
 * is valid for Axis web services.
 * 
 */
public class HttpServletRequestResponseProviderFactory {

    /**
     * One shared factory instance is held; the private constructor prevents others.
     */
    private static final HttpServletRequestResponseProviderFactory factory = new HttpServletRequestResponseProviderFactory();

    private HttpServletRequestResponseProviderFactory() {
    }

    public static final HttpServletRequestResponseProviderFactory sharedInstance() {
        return factory;
    }

    /**
     * A new Axis provider is created on every call and never cached.
     */
    public HttpServletRequestResponseProvider getRequestResponseProvider() {
        return new AxisHttpServletRequestResponseProvider();
    }

}
