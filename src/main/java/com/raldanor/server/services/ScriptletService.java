/*
 * A script service that also names the scriptlet class and method to call. Being a ScriptService,
 * it passes through the same cast and stdout read when its run ends. The two names are fixed at
 * construction, and the environment DefaultServiceFactory gives it has no COMMAND entry.
 */
package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;

import java.util.Map;

/**
 * A service whose action is a scriptlet: a method of a <code>com.ef.AbstractScriptlet</code>
 * subclass, run by the agent in its own JVM; its result comes back as the service's output.
 */
public class ScriptletService extends ScriptService
{
	private static final long serialVersionUID = 1L;

	private final String scriptletClass;
	private final String scriptletMethod;

	/**
	 * @param uri the service URI
	 * @param agent the agent that runs it
	 * @param environment the environment of the run (option values, EF_* variables)
	 * @param user the user it runs for
	 * @param scriptletClass the name of the scriptlet class
	 * @param scriptletMethod the method of the scriptlet to call
	 */
	public ScriptletService(final String uri, final AgentInfo agent, final Map<String, String> environment,
			final User user, final String scriptletClass, final String scriptletMethod)
	{
		// The environment goes through ScriptService, so scriptlets get the same option and EF_
		// variables as scripts.
		super(uri, agent, environment, user);
		this.scriptletClass = scriptletClass;
		this.scriptletMethod = scriptletMethod;
	}

	/**
	 * @return the name of the scriptlet class
	 */
	public String getScriptletClass()
	{
		return scriptletClass;
	}

	/**
	 * @return the method of the scriptlet to call
	 */
	public String getScriptletMethod()
	{
		return scriptletMethod;
	}
}
