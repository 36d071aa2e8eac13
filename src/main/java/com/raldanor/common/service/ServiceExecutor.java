package com.raldanor.common.service;

/**
 * Runs a service on its agent.
 */
public interface ServiceExecutor {

    /**
     * Executes the service on the agent it names. Timing is woven around this method by the Timing
     * aspect.
     *
     * @param service the service to execute
     * @return the executed service, holding its results
     * @throws Exception when the agent cannot be reached or the service cannot be executed
     */
    Service execute(Service service) throws Exception;
}
