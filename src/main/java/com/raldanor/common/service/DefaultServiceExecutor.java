/*
 * Sends a service to the agent named in its definition and returns what that agent gives back.
 * Before the first attempt it stamps the service with the version, the TID and, when the current
 * context has a request, the client address. These attributes stay set for the retry.
 */
package com.raldanor.common.service;

import com.raldanor.agent.AgentCreator;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Version;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs services on their agents. The service carries the server's version (the agent refuses
 * another one), the request's TID and the client's address; a remote agent that fails is looked
 * up again and tried once more.
 */
public class DefaultServiceExecutor implements ServiceExecutor {

    private final AgentCreator agentCreator;

    /**
     * @param agentCreator hands out the agents
     */
    public DefaultServiceExecutor(final AgentCreator agentCreator) {
        this.agentCreator = agentCreator;
    }

    /** {@inheritDoc} */
    public Service execute(final Service service) throws Exception {
        service.setAttribute("EF_VERSION", Version.VERSION);
        service.setAttribute(LoggingContext.TID, LoggingContext.getCurrentLoggingContext().get(LoggingContext.TID));
        final HttpServletRequest request = ContextUtils.getContext().getRequest();
        if (request != null) {
            service.setAttribute("REMOTE_ADDR", request.getRemoteAddr());
        }

        final AgentInfo agentInfo = service.getAgentInfo();
        // Only a RemoteException is retried, and only once, with true instead of false passed to
        // the agent creator; a second failure, or any other exception, reaches the caller.
        try {
            return agentCreator.create(agentInfo, false).execute(service);
        } catch (final RemoteException re) {
            if (getLog().isWarnEnabled()) {
                getLog().warn("executing (" + service.URI() + ") on (" + agentInfo + "), trying again", re);
            }
            return agentCreator.create(agentInfo, true).execute(service);
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
