/*
 * Gives a scriptlet its view of the server. Property reads delegate to the wrapped service, logs
 * and the session manager are looked up on each call, and executeAsUser runs another service.
 * Failures of executeAsUser come back as an ef:errors element in a fresh document rather than as
 * exceptions, so a scriptlet always receives a node.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.utils.OutputUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The environment of a scriptlet running as the action of a service, on the server's local agent:
 * the service's environment, the server's logs and session manager, and the service caller.
 */
public class DefaultScriptletEnvironment implements ScriptletEnvironment {

    private final BaseService service;

    /**
     * @param service the service whose action the scriptlet is
     */
    public DefaultScriptletEnvironment(final BaseService service) {
        this.service = service;
    }

    /** {@inheritDoc} */
    public Log getLog(final String category) {
        return LogFactory.getLog(category);
    }

    /** {@inheritDoc} */
    public String getProperty(final String name) {
        return service.getProperty(name);
    }

    /** {@inheritDoc} */
    public UserSessions getSessions() {
        // Wraps the manager's sessions in a new UserSessions on every call.
        return new UserSessions(getSessionManager().getSessions());
    }

    /** {@inheritDoc} */
    public void invalidateSession(final String id) {
        getSessionManager().invalidateSession(id);
    }

    /** {@inheritDoc} */
    public Node executeAsUser(final String osUser, final String sdfPath, final String serviceUri,
            final Map<String, String> parameters) {
        final String serverUser = System.getProperty("user.name");
        // Only the OS user the server JVM runs as is accepted; any other name, null included,
        // returns an ef:errors element instead.
        if (!serverUser.equals(osUser)) {
            return errors("(" + serviceUri + ") cannot run as user (" + osUser
                    + "): services run as the server's user (" + serverUser + ")");
        }
        // Each parameter becomes a one-value array, keeping the map's iteration order: name=a
        // becomes name=[a].
        final Map<String, String[]> values = new LinkedHashMap<String, String[]>();
        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            values.put(parameter.getKey(), new String[] { parameter.getValue() });
        }
        // sdfPath is passed through Utils.expand before the service caller runs the service.
        final Node result = ServiceCaller.create(Utils.expand(sdfPath), serviceUri).execute(values).getResult();
        if (result == null) {
            return errors("(" + serviceUri + ") was not run: call refused");
        }
        // An ef:error result is wrapped too, so both kinds of failure reach the scriptlet as
        // ef:errors.
        if ("ef:error".equals(result.getNodeName())) {
            return errors((Element) result);
        }
        return result;
    }

    /**
     * @return an <code>ef:errors</code> element holding a new error of the message
     */
    private static Element errors(final String message) {
        return errors(OutputUtils.createError(newDocument(), "Service execution error", message));
    }

    /**
     * @return an <code>ef:errors</code> element holding a copy of the error
     */
    private static Element errors(final Element error) {
        // Each error gets its own document, so returned elements never share an owner.
        final Document document = newDocument();
        final Element errors = document.createElementNS(OutputUtils.EF_NS, "ef:errors");
        document.appendChild(errors);
        // importNode makes a deep copy owned by the new document; DOM does not let a node of
        // another document be appended directly.
        errors.appendChild(document.importNode(error, true));
        return errors;
    }

    private static Document newDocument() {
        final DocParser parser = Utils.locate(DocParser.class);
        return (parser != null ? parser : new JAXPParser()).newDocument();
    }

    private static RaldaNorSessionManager getSessionManager() {
        return Utils.locate(RaldaNorSessionManager.class);
    }
}
