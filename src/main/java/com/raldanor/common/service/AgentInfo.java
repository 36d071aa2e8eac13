/*
 * Describes the agent a service runs on: its id, defining file, authority, and an optional
 * location. Whether an agent counts as local depends solely on that location being void, as read
 * through getUrl.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

/**
 * The agent of a service definition file: the SDF's <code>ef:agent</code> with its id, its
 * authority and its location. An agent with a location (<code>rmi://host:port</code>) is remote;
 * one without is the server's local agent.
 */
public class AgentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String file;
    private final String authority;
    private final String url;

    /**
     * @param name the agent id
     * @param file the SDF defining the agent
     * @param authority the authority of the agent's services
     * @param url the location of a remote agent (<code>rmi://host:port</code>), or
     *            <code>null</code> for the local agent
     */
    public AgentInfo(final String name, final String file, final String authority, final String url) {
        this.name = name;
        this.file = file;
        this.authority = authority;
        this.url = url;
    }

    /**
     * @return <code>true</code> when the agent has no location
     */
    public boolean isLocal() {
        // Goes through getUrl rather than the field, so a subclass that supplies its own location
        // is judged by it.
        return Utils.isVoid(getUrl());
    }

    /**
     * @return the agent location, or <code>null</code> for the local agent
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the agent id
     */
    public String getName() {
        return name;
    }

    /**
     * @return the SDF defining the agent
     */
    public String getFile() {
        return file;
    }

    /**
     * @return the authority of the agent's services
     */
    public String getAuthority() {
        return authority;
    }

    @Override
    public String toString() {
        // A local agent shows "local" in place of its location.
        return "agent (" + name + ") authority (" + authority + ") location ("
                + (isLocal() ? "local" : getUrl()) + ") sdf (" + file + ")";
    }
}
