package com.raldanor.common.service;

import java.io.Serializable;

/**
 * A service to run: its URI, its environment (read through {@link #getProperty(String)}) and
 * named attributes that travel with it to the agent and back. Everything reachable from a
 * service is serializable and known to the agent.
 */
public interface Service extends Serializable {

    /**
     * @param name the attribute name
     * @return the attribute value, or <code>null</code>
     */
    Object getAttribute(String name);

    /**
     * @param name the attribute name
     * @param value the attribute value, serializable
     */
    void setAttribute(String name, Object value);

    /**
     * @param name the attribute to remove
     */
    void removeAttribute(String name);

    /**
     * @return the service URI, <code>//SDF/ID</code>
     */
    String URI();

    /**
     * Returns a property of the service environment; <code>COMMAND</code> is the script to run.
     *
     * @param key the property name
     * @return the property value, or <code>null</code>
     */
    String getProperty(String key);

    /**
     * @return the agent the service runs on; <code>null</code> means the local agent
     */
    AgentInfo getAgentInfo();
}
