/*
 * Both getters go through one lookup of the thread's current Axis2 message context, so they answer
 * null alike when no call is in progress and otherwise cast whatever the context holds under
 * Axis2's servlet keys.
 */
package com.raldanor.server.webservices.axis;

import com.raldanor.server.webservices.HttpServletRequestResponseProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.kernel.http.HTTPConstants;

/**
 * Gives the servlet request and response of the web-service call the current thread serves, as
 * AxisServlet stored them in Axis2's current MessageContext. It holds no state: every call reads
 * the current context again.
 */
public class AxisHttpServletRequestResponseProvider implements HttpServletRequestResponseProvider {

    /**
     * @return the request of the current call, or null outside an Axis2 call
     */
    public HttpServletRequest getRequest() {
        return (HttpServletRequest) getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
    }

    /**
     * @return the response of the current call, or null outside an Axis2 call
     */
    public HttpServletResponse getResponse() {
        return (HttpServletResponse) getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
    }

    private static Object getProperty(final String name) {
        final MessageContext context = MessageContext.getCurrentMessageContext();
        // Outside a web-service call there is no current context, so this answers null instead of
        // throwing a NullPointerException.
        return context == null ? null : context.getProperty(name);
    }
}
