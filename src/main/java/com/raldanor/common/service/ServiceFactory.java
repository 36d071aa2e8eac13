package com.raldanor.common.service;

import com.raldanor.common.User;

import java.util.Map;

/**
 * Makes the service that runs an action of a service definition.
 */
public interface ServiceFactory
{
	/**
	 * @param serviceInfo the service definition
	 * @param action the action to run
	 * @param environment the environment of the run (option values, EF_* variables)
	 * @param user the user the service runs for
	 * @return the service, ready for the ServiceExecutor
	 */
	Service create(ServiceInfo serviceInfo, ActionInfo action, Map<String, String> environment, User user);
}
