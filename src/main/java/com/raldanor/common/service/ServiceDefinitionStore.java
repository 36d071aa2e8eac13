package com.raldanor.common.service;

/**
 * Holds the services of the service definition files (SDFs) parsed so far.
 */
public interface ServiceDefinitionStore
{
	/**
	 * Reads the SDF, again when it changed since the last parse, and stores its services.
	 *
	 * @param sdf the path of the SDF
	 * @throws SdfParsingException when the SDF cannot be read or is not valid
	 */
	void parseSDF(String sdf) throws SdfParsingException;

	/**
	 * Parses the SDF if it never was; a failure is only logged.
	 *
	 * @param sdf the path of the SDF
	 */
	void ensureSDF(String sdf);

	/**
	 * @param uri the service URI, //AGENT/ID
	 * @return the service, or null when no parsed SDF defines it
	 */
	ServiceInfo getService(String uri);

	/**
	 * Parses the SDF if needed and looks the service up in it.
	 *
	 * @param sdf the path of the SDF
	 * @param uri the service URI, //AGENT/ID
	 * @return the service, or null when the SDF does not define it or cannot be parsed
	 */
	ServiceInfo getService(String sdf, String uri);

	/**
	 * @param sdf the path of an SDF already parsed
	 * @return the agent of the SDF, or null
	 */
	AgentInfo getAgent(String sdf);
}
