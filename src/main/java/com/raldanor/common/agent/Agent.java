package com.raldanor.common.agent;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.ServiceExecuteException;

import java.io.IOException;
import java.rmi.Remote;

/**
 * The RaldaNor Agent: runs services on the machine it lives on. The local agent is called in the
 * server's own JVM; a remote one is looked up as "RaldaNorAgent" in the RMI registry of its host.
 */
public interface Agent extends Remote {

    /**
     * Executes the service and returns it with its results (output, errors, exit code). Over RMI
     * the returned service is a copy of the one sent.
     *
     * @param service the service to execute
     * @return the executed service
     * @throws IOException on a communication failure (RemoteException), or when the agent refuses
     *             the service
     * @throws ServiceExecuteException when the service cannot be executed
     */
    Service execute(Service service) throws IOException, ServiceExecuteException;
}
