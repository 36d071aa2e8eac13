package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.log.Log;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * What a scriptlet sees of the server while it runs as the action of a service: the service's
 * parameters, the server's logs, the users' sessions, and the other services it may call.
 */
public interface ScriptletEnvironment {

    /**
     * @param category the log category, e.g. the plugin's name
     * @return the server's log of the category
     */
    Log getLog(String category);

    /**
     * @param name the name of a parameter (an option of the service) or of a variable of the
     *            service's environment (EF_ROOT, EF_USER, ...)
     * @return its value, or <code>null</code>
     */
    String getProperty(String name);

    /**
     * @return the sessions the server holds now
     */
    UserSessions getSessions();

    /**
     * Ends a session of the server; an unknown id is ignored.
     *
     * @param id the id of the session
     */
    void invalidateSession(String id);

    /**
     * Runs a service in the request of the running one, with its session and user, as an
     * operating system user.
     *
     * @param osUser the operating system user to run the service as; services run as the
     *            server's own user, any other is refused
     * @param sdfPath the path of the SDF defining the service; <code>${EF_ROOT}</code> and the
     *            other variables are expanded
     * @param serviceUri the URI of the service, //SDF/ID
     * @param parameters the request parameters of the run (<code>_actionid</code> picks the
     *            action)
     * @return the <code>ef:output</code> of the run, or an element holding the
     *         <code>ef:error</code> telling why it failed
     */
    Node executeAsUser(String osUser, String sdfPath, String serviceUri, Map<String, String> parameters);
}
