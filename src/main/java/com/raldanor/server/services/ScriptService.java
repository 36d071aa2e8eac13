/*
 * Wraps one script run as a BaseService: the constructor copies the URI, agent, user and each
 * environment entry into the inherited state, and the getters read the output buffers the
 * inherited code fills. AbstractRaldaNor casts every executed service to this type.
 */
package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.BaseService;

import java.util.Map;

/**
 * A service whose action is a shell script (its COMMAND), run by the agent; it carries the
 * script's output and exit code back.
 */
public class ScriptService extends BaseService
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param uri the service URI
	 * @param agent the agent that runs it
	 * @param environment the environment of the script, COMMAND included
	 * @param user the user it runs for
	 */
	public ScriptService(final String uri, final AgentInfo agent, final Map<String, String> environment, final User user)
	{
		setURI(uri);
		setAgentInfo(agent);
		setUser(user);
		// Entries go one by one through setEnv; the map object itself is not kept.
		for ( Map.Entry<String, String> entry : environment.entrySet() )
		{
			setEnv(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return what the script wrote on its standard output
	 */
	public String getStdout()
	{
		// A new string is built from the buffer on each call, so it shows what had been written by
		// then.
		return stdoutBuffer.toString();
	}

	/**
	 * @return what the script wrote on its standard error
	 */
	public String getStderr()
	{
		return stderrBuffer.toString();
	}
}
