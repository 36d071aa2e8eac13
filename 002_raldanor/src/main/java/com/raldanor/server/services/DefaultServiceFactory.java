package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes a {@link ScriptService} running the action's script.
 */
public class DefaultServiceFactory implements ServiceFactory
{
	/** {@inheritDoc} */
	public Service create(final ServiceInfo serviceInfo, final ActionInfo action, final Map<String, String> environment,
			final User user)
	{
		final Map<String, String> env = new HashMap<String, String>(environment);
		env.put("COMMAND", action.getScript());
		return new ScriptService(serviceInfo.getURI(), serviceInfo.getAgentInfo(), env, user);
	}
}
