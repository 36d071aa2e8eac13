package com.raldanor.common.service;

import org.w3c.dom.Element;

/**
 * Reads the agents and services of a service definition file.
 */
public interface ServiceParserFactory
{
	/**
	 * @param agent an <code>ef:agent</code> element
	 * @param sdf the path of its SDF
	 * @return the agent: remote when it has an <code>ef:location</code>, a composite one with an
	 *         <code>ef:location-list</code>, else local
	 */
	AgentInfo createAgent(Element agent, String sdf);

	/**
	 * @param service an <code>ef:service</code> element
	 * @param agent the agent holding it
	 * @return the service
	 * @throws SdfParsingException when the service is not valid
	 */
	ServiceInfo createService(Element service, AgentInfo agent) throws SdfParsingException;
}
