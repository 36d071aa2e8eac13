package com.raldanor.common.authorization;

import com.raldanor.common.User;
import com.raldanor.common.service.Service;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A service that authenticates a user for an authority. A local one decides in the server's JVM
 * through {@link #execute()}; any other runs its authorization script on an agent and reads the
 * script's output through {@link #update(Process)}.
 */
public interface AuthorizationService extends Service {

    /**
     * @return the ef:login form of the authority, with the errors of the last attempt
     */
    Node toNode();

    /**
     * Prepares the service for the request: environment, options and credentials.
     *
     * @param uri the URI of the service being authenticated for
     * @param request the current request
     */
    void init(String uri, HttpServletRequest request);

    /**
     * Authenticates in the current JVM (local authorization services).
     *
     * @return the executed service
     */
    AuthorizationService execute();

    /**
     * @return <code>true</code> when the service authenticates through {@link #execute()}, without
     *         a script
     */
    boolean isLocal();

    /**
     * @return <code>true</code> when the user was granted access
     */
    boolean isAuthorized();

    /**
     * Reads the output and the exit code of the authorization script.
     *
     * @param process the process that ran the script
     */
    void update(Process process);

    /**
     * @return the name of the authority
     */
    String name();

    /**
     * @return <code>true</code> when one instance may serve more than one authentication
     */
    boolean isReuseable();

    /**
     * @return the operating system user that runs the authorization script
     */
    String userRunningAuthorization();

    /**
     * @return the document parsed from the script's answer, or <code>null</code>
     */
    Document getDocument();

    /**
     * @return the user the service authenticated, or <code>null</code>
     */
    User getUser();
}
