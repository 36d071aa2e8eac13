package com.raldanor.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;

/**
 * Runs the services of the service definition files.
 */
public interface RaldaNor
{
	/**
	 * Finds the service in the request's SDF (its path translated), authenticates the request when
	 * the service or its SDF names an authority, and, when mustExecute, runs the requested action.
	 *
	 * @param uri the service URI, //AGENT/ID
	 * @param request the request: its parameters are the option values, <code>_actionid</code>
	 *            names the action
	 * @param response the response
	 * @param mustExecute false to stop after authentication
	 * @return an element with an owner document: <code>ef:output</code>, <code>ef:error</code> or
	 *         <code>ef:login</code>
	 */
	Node process(String uri, HttpServletRequest request, HttpServletResponse response, boolean mustExecute);

	/**
	 * Runs the service for a request with no client (a scheduled run).
	 *
	 * @param uri the service URI
	 * @param request the request
	 * @return as {@link #process(String, HttpServletRequest, HttpServletResponse, boolean)}
	 */
	Node execute(String uri, HttpServletRequest request);
}
