/*
 * Builds request and response wrappers for web-service calls from the provider's current servlet
 * request and response. request wraps the servlet request with the SDF URL, refreshes the wrapped
 * session's timeout, adds the service ID as the _uri parameter and sets the plugin path through
 * FilterUtils. sessionAwareRequest builds on that by swapping in the session registered under a
 * given session ID.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.filter.FilterUtils;

/**
 * This manager offers access to the HTTP stuff
 */
class RequestManager {

    private static final String URI_PARAM = "_uri";

    private final HttpServletRequestResponseProvider provider;
    private final ActiveSessions sessions;

    RequestManager(HttpServletRequestResponseProvider provider,
            ActiveSessions sessions) {
        this.provider = provider;
        this.sessions = sessions;
    }

    WSHttpServletResponseWrapper response() {
        return WSHttpServletResponseWrapper.wrap(this.provider.getResponse());
    }

    /**
     * Both caught exceptions are logged at info level and rethrown unchanged; a void serviceID
     * adds no _uri parameter.
     */
    WSHttpServletRequestWrapper request(String sdfURL, String serviceID)
            throws InvalidSDF, RaldaNorInternalException {
        try {
            final WSHttpServletRequestWrapper wRequest = new WSHttpServletRequestWrapper(
                    this.provider.getRequest(), sdfURL);
            this.sessions.refreshSessionTimeout(wRequest.getSession());

            if (!Utils.isVoid(serviceID)) {
                wRequest.addParameter(URI_PARAM, serviceID);
            }

            FilterUtils.setPluginPath(wRequest);
            return wRequest;
        } catch (final InvalidSDF exc) {
            this.getLog()
                    .info("The SDF with URL (" + sdfURL + ") cannot be found");
            throw exc;
        } catch (final RaldaNorInternalException exc) {
            this.getLog().info("Internal Exception: " + exc.getOutput());
            throw exc;
        }

    }

    WSHttpServletRequestWrapper sessionAwareRequest(String sdfURL,
            String serviceID, String sessionID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        final WSHttpServletRequestWrapper wRequest = this.request(sdfURL,
                serviceID);
        this.setHttpSession(wRequest, sessionID);
        return wRequest;
    }

    /**
     * The named session's timeout is refreshed before the session is fetched and set on the
     * wrapper, and FilterUtils.addCache runs only after the session is in place.
     */
    private void setHttpSession(WSHttpServletRequestWrapper wRequest,
            String sessionID) throws InvalidSession {
        this.sessions.refreshSessionTimeout(sessionID);
        wRequest.setSession(this.sessions.getSession(sessionID));
        FilterUtils.addCache(wRequest);
    }

    /**
     * The logger is looked up on every call rather than kept in a field.
     */
    private Log getLog() {
        return LogFactory.getLog(this.getClass());
    }
}
