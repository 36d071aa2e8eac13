/*
 * Base class for agents that run a Service through a subclass's doExecute while keeping that
 * service in the shared context for the length of the call. While it is stored there, toString and
 * getPrefix report "authenticating" for an AuthorizationService and "executing" for any other
 * service. Outside a call, toString returns the fixed strategy description. Helpers let subclasses
 * log the service URI and fill the logging context from service attributes.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.LoggingContext;

import java.io.IOException;

abstract class BaseAgentImpl implements Agent {
	private static final String AGENT_SERVICE = "agent.service";
	final ServiceStrategy strategy;
	private final String toString;

	BaseAgentImpl(final ServiceStrategy strategy) {
		this.strategy = strategy;
		// Built once here, so toString outside an execution needs no formatting; it captures the
		// strategy's text as it is at construction.
		this.toString = String.format("Agent [installed strategies: %s]",
				strategy);

	}

	/*
	 * Timing is woven around this method by the Timing aspect.
	 */
	public final Service execute(final Service service)
			throws IOException, ServiceExecuteException {
		ContextUtils.getContext().put(AGENT_SERVICE, service);
		try {
			return doExecute(service);
		} finally {
			// Removing the key in finally stops it from lingering after a failing doExecute, so
			// later toString calls fall back to the fixed description.
			ContextUtils.getContext().remove(AGENT_SERVICE);
		}
	}
	
	/*
	 * Sub-classes will implement this to provide the specific service
	 * functionality.
	 */
	abstract Service doExecute(final Service service) throws IOException,
			ServiceExecuteException;

	public String getPrefix() {
		// A null entry or a non-authorization entry yields "executing".
		if (ContextUtils
				.getContext()
				.get(AGENT_SERVICE) instanceof com.raldanor.common.authorization.AuthorizationService) {
			return "authenticating";
		} else {
			return "executing";
		}
	}

	void dumpServiceExecution(final Service service) {
		if (getLogger().isInfoEnabled()) {
			getLogger().info(String.format("Executing '%s'", getServiceInfo(service)));
		}
	}

	private static String getServiceInfo(final Service service) {
		// For an AuthorizationService the result is its URI followed directly by "(AUTHENTICATION
		// phase)", with no space between them.
		final String phaseSuffix = (service instanceof AuthorizationService) ? "(AUTHENTICATION phase)"
				: "";
		return service.URI() + phaseSuffix;
	}

	void setLoggingContext(final Service service) {
		final LoggingContext loggingContext = LoggingContext
				.getCurrentLoggingContext();
		loggingContext.add("TID", service.getAttribute("TID"));
		// uri and EF_USER are added only when absent, so values already in the logging context
		// win; TID and host are always added again.
		if (loggingContext.get("uri") == null) {
			loggingContext.add("uri", service.URI());
		}
		if (loggingContext.get("EF_USER") == null) {
			loggingContext.add("EF_USER", service.getProperty("EF_USER"));
		}
		// Falls back to REMOTE_ADDR when the RMI client host attribute is void; the cast needs
		// that attribute to be a String or null.
		if (Utils.isVoid((String) service.getAttribute("EF_RMI_CLIENT_HOST"))) {
			loggingContext.add("host", service.getAttribute("REMOTE_ADDR"));
		} else {
			loggingContext.add("host",
					service.getAttribute("EF_RMI_CLIENT_HOST"));
		}
	}

	ServiceStrategy getStrategy() {
		return strategy;
	}

	public final String toString() {
		if (ContextUtils.getContext().get(AGENT_SERVICE) == null) {
			return toString;
		} else {
			return getPrefix();
		}
	}

	private Log getLogger() {
		return LogFactory.getLog(this.getClass());
	}

}
