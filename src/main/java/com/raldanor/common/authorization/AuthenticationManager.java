package com.raldanor.common.authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates requests against the authorities the services name.
 */
public interface AuthenticationManager {

    /**
     * Authenticates the request against the authority, when the request carries credentials
     * (values for the fields of the authority's login form).
     *
     * @param serviceURI the URI of the service being authenticated for
     * @param request the request carrying the credentials
     * @param response the response to the request, may be null
     * @param authority the name of the authority
     * @return the authorization service of the authority: {@link AuthorizationService#isAuthorized()}
     *         tells the result, {@link AuthorizationService#getDocument()} is null when no
     *         credentials were given, {@link AuthorizationService#toNode()} is the login form with
     *         the errors of the attempt
     */
    AuthorizationService authenticate(String serviceURI, HttpServletRequest request,
            HttpServletResponse response, String authority);
}
