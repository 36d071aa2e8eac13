/*
 * Runs a Service in-process through the shared strategy, flagging it with the ON_AGENT_SIDE
 * attribute only while the call lasts.
 */
package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.strategy.ServiceStrategy;
import com.raldanor.timing.Traced;

class LocalAgentImpl extends BaseAgentImpl implements Agent {

	LocalAgentImpl(ServiceStrategy strategy) {
		super(strategy);
	}

	@Override
	@Traced(tag = "{$this.toString()} {$0.URI()}")
	Service doExecute(Service service) throws ServiceExecuteException {

		service.setAttribute("ON_AGENT_SIDE", Boolean.TRUE);

		try {
			setLoggingContext(service);
			dumpServiceExecution(service);

			return this.strategy.execute(service, false);
		} finally {
			// Removed in finally, so the flag is gone even when execution throws.
			service.removeAttribute("ON_AGENT_SIDE");
		}
	}

}
