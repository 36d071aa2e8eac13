/*
 * Agent-side variant of the shared utilities: it reports that the code runs on the agent, and it
 * reads the SSL switch through the inherited property helpers.
 */
package com.raldanor.agent;

import com.raldanor.common.utils.Utils;

/**
 * The {@link Utils} of the RaldaNor Agent.
 */
public class AgentUtils extends Utils {

    /** System property turning RMI over SSL/TLS on. */
    private static final String USE_SSL = "ef.agent.ssl";

    /**
     * Creates the agent's utilities.
     */
    public AgentUtils() {
        super();
    }

    /**
     * @return <code>true</code> when the property <code>ef.agent.ssl</code> is "true": the agent's
     *         registry and remote object then use SSL/TLS with client authentication
     */
    public static boolean useSSL() {
        return isTrue(getProperty(USE_SSL));
    }

    /**
     * @return <code>true</code>
     */
    @Override
    public boolean onAgentSide() {
        // Overrides the inherited answer so that shared code can tell it is running inside the
        // agent.
        return true;
    }
}
