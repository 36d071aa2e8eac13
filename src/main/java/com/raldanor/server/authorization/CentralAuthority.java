/*
 * Authenticates a request against a named authority. It builds a new authorization service of the
 * class registered for that name and reads the service's login form. It then initializes the
 * service from the request and runs it through the located ServiceExecutor, but only when the
 * request carries a value for one of the form's fields. The caller always gets an
 * AuthorizationService back: the unexecuted service when there are no credentials, the executor's
 * result on success, or the unexecuted service carrying an error message when execution throws.
 */
package com.raldanor.server.authorization;

import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The authentication manager of the server: finds the authorization service of an authority by
 * its name and runs it, through the service executor, for the credentials of the request.
 * <p>
 * The authorization services are package-private classes of their own packages, with a
 * no-argument constructor: they are made by class name, each authentication with a new instance
 * (none is reuseable).
 */
public class CentralAuthority implements AuthenticationManager {

    /** Authority name to the class of its authorization service. */
    private static final Map<String, String> AUTHORITIES = Collections.singletonMap("eftoken",
            "com.raldanor.server.authorization.eftoken.EFTokenAuthorizationService");

    /** {@inheritDoc} */
    public AuthorizationService authenticate(final String serviceURI, final HttpServletRequest request,
            final HttpServletResponse response, final String authority) {
        // An unknown authority throws IllegalArgumentException out of authenticate; it is not
        // caught here.
        final AbstractAuthorizationService service = create(authority);
        // The login form is read first: init copies the values of its options from the request.
        final Node login = service.toNode(false);
        service.init(serviceURI, request);
        if (!hasCredentials(login, request)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("no credentials for (" + authority + ") on (" + serviceURI + ")");
            }
            // The service is returned initialized but not executed.
            return service;
        }
        // The authorization runs as the user the authority names, by default the first of EF_ADMIN.
        service.setEnv("EF_USER", service.userRunningAuthorization());
        try {
            return (AuthorizationService) Utils.locate(ServiceExecutor.class).execute(service);
        } catch (final Exception e) {
            getLog().error("authenticating (" + serviceURI + ") for (" + authority + ")", e);
            // String.valueOf keeps a null message from failing. The message's source reads
            // CentralAuthority.authenticate through toString.
            service.addErrorMessage(String.valueOf(e.getMessage()), this + ".authenticate");
            return service;
        }
    }

    /**
     * @return a new authorization service of the authority
     * @throws IllegalArgumentException when no such authority is known
     */
    private static AbstractAuthorizationService create(final String authority) {
        final String className = AUTHORITIES.get(authority);
        if (className == null) {
            throw new IllegalArgumentException("unknown authority (" + authority + ")");
        }
        try {
            final Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            // The constructors are package-private, so access is forced before the call. Any
            // reflective failure, such as a missing class or constructor, becomes an
            // IllegalStateException.
            constructor.setAccessible(true);
            return (AbstractAuthorizationService) constructor.newInstance();
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make the authorization service of (" + authority + ")", e);
        }
    }

    /**
     * @return <code>true</code> when the request carries a value for a field (an element with an
     *         id) of the login form
     */
    private static boolean hasCredentials(final Node login, final HttpServletRequest request) {
        // The login node must be an Element. "*" collects all of its descendant elements but not
        // the node itself. A field with id user counts when the request's user parameter is
        // non-empty.
        final NodeList fields = ((Element) login).getElementsByTagName("*");
        for (int i = 0; i < fields.getLength(); i++) {
            final String id = ((Element) fields.item(i)).getAttribute("id");
            if (!Utils.isVoid(id) && !Utils.isVoid(request.getParameter(id))) {
                return true;
            }
        }
        return false;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
