/*
 * Adapts the server's discovery and execution calls into web-service results. Discovery asks the
 * server for an ef:discovery document, optionally narrows it to one service by pruning and
 * expanding embeds, and then turns each ef:service element into a Service tagged with the
 * document's first agent id. Execution trims its inputs and appends the action as an extra option.
 * It then picks an output mode from the request header and the action info, and runs the service
 * either streamed through a transform or as a plain XML document. The raw output goes into the
 * caller's StringBuilder, while the first ef:flow element becomes the returned Flow.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.io.NoFlushOutputStream;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ServiceManager {
    /**
     * Values for the option built from an action ID in runServiceImpl: the action name becomes the
     * option id and this single-element array its values.
     */
    private static final String[] ACTION_ID_VALUE = new String[] { "execute" };

    /**
     * Compared with exact equals, so a hidden attribute of "True" or "yes" does not hide a
     * service.
     */
    private static final String TRUE = "true";

    private final RaldaNorServer server;

    private final SdfTransformer transformer;

    private final ServiceDefinitionStore store;

    // ==============================================================

    ServiceManager(final RaldaNorServer server,
                   final SdfTransformer transformer,
                   final ServiceDefinitionStore store) {
        this.server = server;
        this.transformer = transformer;
        this.store = store;
    }

    // ==============================================================

    String getRawServices(final String sessionID, final String sdfURL)
            throws InvalidSession, InvalidSDF, RaldaNorInternalException {
        // There is no service ID, so nothing is pruned, and false asks the server to leave hidden
        // services out; the whole owner document is serialized, not just the returned node.
        final Node node = discoverServices(sessionID, sdfURL, null, false);
        return WSUtils.documentToString(node.getOwnerDocument());
    }

    Service[] getServices(final String sessionID, final String sdfURL)
            throws InvalidSession, InvalidSDF, RaldaNorInternalException {
        // Discovery keeps hidden services, but sdf2Services is called with false, so services
        // marked hidden="true" are filtered out here instead of by the server.
        final Node node = discoverServices(sessionID, sdfURL, null, true);
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + sdfURL + ") ef:discovery Document\n"
                            + WSUtils.documentToString(node.getOwnerDocument()));
        }
        return sdf2Services(node.getOwnerDocument(), sdfURL, false);
    }

    Service getService(final String sessionID, final String sdfURL,
                       final String serviceID, final StringBuilder rawService)
            throws RaldaNorInternalException, InvalidSession, InvalidSDF,
            InvalidServiceID {
        // findService keeps hidden services and prunes to serviceID, so passing true below returns
        // the service even when it is hidden; only the first match is used.
        final Node node = findService(sessionID, sdfURL, serviceID);
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "(" + sdfURL + ", " + serviceID
                            + ") ef:discovery Document\n"
                            + WSUtils.documentToString(node.getOwnerDocument()));
        }
        final Service[] services = sdf2Services(node.getOwnerDocument(),
                sdfURL,
                true);
        // An empty result means pruning left no ef:service element, and it is reported the same
        // way as an unknown ID in findService.
        if (services.length == 0) {
            if (getLog().isWarnEnabled()) {
                getLog().warn(
                        "Specified Service ID (" + serviceID + ") not found");
            }
            throw new InvalidServiceID(serviceID);
        }

        // Appended only after the check above, so on failure the caller's builder is left
        // unchanged.
        rawService.append(WSUtils.documentToString(node.getOwnerDocument()));

        return services[0];
    }

    /**
     * Without a service ID, the server's node is returned as is. With one, the document is pruned
     * to that service, and the unpruned document is kept when the transformer returns null. Embeds
     * are then expanded for the ID converted to its SDF form; the result of expandEmbeds is not
     * used, so the returned node reflects only changes made to that document.
     */
    private Node discoverServices(final String sessionID, final String sdfURL,
                                  final String serviceID,
                                  final boolean keepHiddenServices)
            throws InvalidSession, InvalidSDF, RaldaNorInternalException {
        Node node = server.discoverServices(sessionID,
                sdfURL,
                keepHiddenServices);
        if (!Utils.isVoid(serviceID)) {
            final Document prunedDocument = transformer.pruneDiscoveryDocument(
                    node.getOwnerDocument(), serviceID);
            if (prunedDocument != null) {
                node = prunedDocument.getDocumentElement();
            }
            server.expandEmbeds(sessionID,
                    sdfURL,
                    node.getOwnerDocument(),
                    WSUtils.wsServiceId2sdfServiceId(serviceID));
        }
        return node;
    }

    /**
     * The agent ID comes from the first ef:agent element only and stays empty when there is none.
     * Tags are matched by their literal prefixed name, such as "ef:service", and services keep
     * document order.
     */
    private Service[] sdf2Services(final Document document, final String sdf,
                                   final boolean keepHiddenServices) {
        String agentID = "";
        if (getLog().isDebugEnabled()) {
            getLog().debug("sdfURL (" + sdf + ")");
        }
        final NodeList agents = document.getElementsByTagName("ef:agent");
        if (agents.getLength() > 0) {
            agentID = ((Element) agents.item(0)).getAttribute("id");
            if (getLog().isDebugEnabled()) {
                getLog().debug("Agent ID (" + agentID + ")");
            }
        }
        final NodeList serviceNL = document.getElementsByTagName("ef:service");
        final int length = serviceNL.getLength();
        if (getLog().isDebugEnabled()) {
            getLog().debug("found (" + length + ") services");
        }
        final ArrayList<Service> serviceList = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            final Element serviceElem = (Element) serviceNL.item(i);
            // With keepHiddenServices false, hidden="true" is skipped, while a missing attribute
            // (getAttribute gives an empty string) or hidden="True" is kept.
            if (keepHiddenServices
                    || !serviceElem.getAttribute("hidden").equals(TRUE)) {
                serviceList.add(new Service(serviceElem, agentID, sdf));
            }
        }
        final Service[] services = serviceList.toArray(new Service[serviceList
                .size()]);
        if (getLog().isDebugEnabled()) {
            for (final Service service : services) {
                getLog().debug(service.toString());
            }
        }
        return services;
    }

    /**
     * Resolves the SDF to a path for this session and parses it into the store; parseSDF must run
     * before getService reads from the store. With a service ID, discovery switches to the file
     * the store reports for that service. A missing path or a parse error becomes InvalidSDF, and
     * an unknown ID becomes InvalidServiceID.
     */
    private Node findService(final String sessionID, final String sdfURL,
                             final String serviceID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        String pathSDF = server.getPath(sdfURL, sessionID);
        if (Utils.isVoid(pathSDF)) {
            getLog().warn("Could not get path for SDF (" + sdfURL + ")");
            throw new InvalidSDF(sdfURL);
        }
        try {
            store.parseSDF(pathSDF);
        } catch (final SdfParsingException spe) {
            getLog().warn("Failed to parse SDF (" + sdfURL + ")", spe);
            throw new InvalidSDF(sdfURL);
        }

        if (!Utils.isVoid(serviceID)) {
            final ServiceInfo si = store.getService(serviceID);
            if (si == null) {
                if (getLog().isWarnEnabled()) {
                    getLog().warn(
                            "Specified Service ID (" + serviceID + ") not found");
                }
                throw new InvalidServiceID(serviceID);
            }
            pathSDF = si.getFile();
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("serviceID: " + serviceID + ", pathSDF: " + pathSDF);
        }

        // A file path is passed here where discoverServices otherwise receives the caller's
        // sdfURL.
        return discoverServices(sessionID, pathSDF, serviceID, true);
    }

    Flow runService(final String sessionID, final String sdfURL,
                    final String serviceID, final OptionValue[] options,
                    final StringBuilder rawStatus)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        // Passes a null action, so no extra option is added and ServerUtils gets no action ID.
        return runServiceImpl(sessionID,
                sdfURL,
                serviceID,
                null,
                options,
                rawStatus);
    }

    Flow runServiceAction(final String sessionID, final String sdfURL,
                          final String serviceID, final String actionID,
                          final OptionValue[] options,
                          final StringBuilder rawStatus)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        // Same path as runService, except the action ID is added as an option and used to look up
        // the action info.
        return runServiceImpl(sessionID,
                sdfURL,
                serviceID,
                actionID,
                options,
                rawStatus);
    }

    private Flow runServiceImpl(String sessionID, String sdf,
                                String serviceID, String actionID,
                                final OptionValue[] options,
                                final StringBuilder rawStatus)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession,
            InvalidServiceID {
        // StringUtils.trim returns null for null input, so missing IDs stay null rather than
        // failing.
        sessionID = StringUtils.trim(sessionID);
        sdf = StringUtils.trim(sdf);
        serviceID = StringUtils.trim(serviceID);
        actionID = StringUtils.trim(actionID);

        OptionValue[] values = options;
        // Example: options [a, b] with action "save" give [a, b, save={"execute"}], and null
        // options give just [save={"execute"}]. The caller's array is copied, never modified.
        if (!Utils.isVoid(actionID)) {
            int index = 0;
            if (options == null) {
                values = new OptionValue[1];
            } else {
                values = new OptionValue[options.length + 1];
                System.arraycopy(options, 0, values, 0, options.length);
                index = options.length;
            }
            values[index] = new OptionValue(actionID, ACTION_ID_VALUE, false);
        }

        // May be null; the REST branch then passes a null output type to XMLUtils.findMethod.
        final ActionInfo ai = ServerUtils.getActionInfo(serviceID, actionID);
        final String mode = WSUtils.getRequestResponseProvider().getRequest()
                .getHeader("EF_OUTPUT_MODE");
        if (getLog().isDebugEnabled()) {
            getLog().debug("EF_OUTPUT_MODE (" + mode + ")");
        }

        final ActionInfo.OutputMode om = ServerUtils.getTargetOutputMode(mode,
                serviceID,
                ai);

        Node node;
        // In REST mode the transform writes into an in-memory buffer behind NoFlushOutputStream.
        // doFlush is called explicitly before reading, and bas.toString() decodes with the
        // platform default charset.
        if (om == ActionInfo.OutputMode.REST) {
            final ByteArrayOutputStream bas = new ByteArrayOutputStream();
            final NoFlushOutputStream os = new NoFlushOutputStream(bas);
            node = server.runAndTransform(sdf,
                    sessionID,
                    serviceID,
                    values,
                    XMLUtils.findMethod(ai != null ? ai.outputType() : null),
                    new StreamResult(os));
            try {
                os.doFlush();
            } catch (final IOException ioe) {
                throw new RaldaNorInternalException(ioe.getMessage());
            }
            rawStatus.append(bas.toString());
        } else {
            // In other modes the whole result document is serialized into rawStatus instead.
            node = server.run(sdf, sessionID, serviceID, values);
            final Document document = node.getOwnerDocument();
            rawStatus.append(WSUtils.documentToString(document));
        }

        // Added only after a successful run, so the header is absent when the run throws.
        WSUtils.getRequestResponseProvider().getResponse()
                .addHeader("X-EF_OUTPUT_MODE", om.name());
        if (getLog().isDebugEnabled()) {
            getLog().debug("set header 'X-EF_OUTPUT_MODE' to: " + om.name());
        }

        // Only the first ef:flow under the returned node is converted, and null is returned when
        // there is none.
        final NodeList flows = ((Element) node)
                .getElementsByTagName("ef:flow");
        if (flows.getLength() > 0) {
            return WSUtils.toFlowFromFlowTag((Element) flows.item(0));
        }
        return null;
    }

    /**
     * The logger is looked up again on each call rather than kept in a field.
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
