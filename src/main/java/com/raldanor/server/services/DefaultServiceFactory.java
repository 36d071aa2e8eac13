/*
 * Chooses how an action runs from the action alone: a non-void scriptlet class makes a scriptlet
 * service, and anything else makes a script service whose COMMAND holds the action's script.
 */
package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes a {@link ScriptService} running the action's script, or a {@link ScriptletService} for an
 * action calling a scriptlet.
 */
public class DefaultServiceFactory implements ServiceFactory
{
	/** {@inheritDoc} */
	public Service create(final ServiceInfo serviceInfo, final ActionInfo action, final Map<String, String> environment,
			final User user)
	{
		if ( !Utils.isVoid(action.getScriptletClass()) )
		{
			// The scriptlet service gets the caller's environment as it is, without COMMAND.
			return new ScriptletService(serviceInfo.getURI(), serviceInfo.getAgentInfo(), environment, user,
					action.getScriptletClass(), action.getScriptletMethod());
		}
		// The map is copied so the caller's map stays untouched; COMMAND replaces any option of
		// that name.
		final Map<String, String> env = new HashMap<String, String>(environment);
		env.put("COMMAND", action.getScript());
		return new ScriptService(serviceInfo.getURI(), serviceInfo.getAgentInfo(), env, user);
	}
}
