/*
 * Mutable per-thread state reached through ContextUtils: the current user, the servlet request and
 * response, the response properties, the plugin paths, and a map of named values. It has no
 * synchronization, because ContextUtils gives each thread its own instance.
 */
package com.raldanor.common.context;

import com.raldanor.common.User;
import com.raldanor.server.ResponseProperties;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the current thread works on: its user, request, response and any named value.
 */
public class ExecutionContext
{
	/**
	 * A HashMap accepts null keys and values, so get() returns null both for a missing key and for
	 * a stored null.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();
	private User user;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private ResponseProperties responseProperties;
	private String pluginPath;
	private String callingPluginPath;

	/**
	 * @return the value stored under the key, or null
	 */
	public Object get(final String key)
	{
		return values.get(key);
	}

	/**
	 * Stores a value under the key.
	 */
	public void put(final String key, final Object value)
	{
		values.put(key, value);
	}

	/**
	 * Removes the value stored under the key.
	 */
	public void remove(final String key)
	{
		values.remove(key);
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(final User user)
	{
		this.user = user;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setRequest(final HttpServletRequest request)
	{
		this.request = request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	public void setResponse(final HttpServletResponse response)
	{
		this.response = response;
	}

	public void setResponseProperties(final ResponseProperties responseProperties)
	{
		this.responseProperties = responseProperties;
	}

	/**
	 * @return true when the thread runs a scheduled service, with no client request
	 */
	public boolean isScheduledContext()
	{
		// A fresh context counts as scheduled until setRequest gives it a request, and setting the
		// request back to null makes it scheduled again.
		return request == null;
	}

	public String getPluginPath()
	{
		return pluginPath;
	}

	/**
	 * statistics.Utils reads this path to name the plugin of the running scriptlet.
	 */
	public void setPluginPath(final String pluginPath)
	{
		this.pluginPath = pluginPath;
	}

	public String getCallingPluginPath()
	{
		return callingPluginPath;
	}

	public void setCallingPluginPath(final String callingPluginPath)
	{
		this.callingPluginPath = callingPluginPath;
	}
}
