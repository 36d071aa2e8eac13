package com.raldanor.agent;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.AgentInfo;

import java.rmi.RemoteException;

/**
 * Hands out agents: the server's local agent, stubs of remote agents, and the agent that
 * AgentServer exports.
 */
public interface AgentCreator {

    /**
     * Returns the agent described by the agent information.
     *
     * @param agentInfo the agent information; <code>null</code> or local gives the local agent
     * @param refresh <code>true</code> to look a remote agent up again instead of using the cached
     *            stub
     * @return the agent
     * @throws Exception when a remote agent cannot be found
     */
    Agent create(AgentInfo agentInfo, boolean refresh) throws Exception;

    /**
     * Creates and exports a remote agent, for AgentServer to bind.
     *
     * @return the exported agent
     * @throws RemoteException when the agent cannot be exported
     */
    Agent create() throws RemoteException;

    /**
     * Forgets the cached remote agents.
     */
    void clear();
}
