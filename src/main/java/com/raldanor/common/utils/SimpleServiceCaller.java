/*
 * Runs a service, looked up by sdf and URI in the ServiceDefinitionStore, as a nested call inside
 * the current request context. execute(Map) wraps the context's current request with the service
 * URI and parameters and stores the resulting node in result. execute(HttpServletRequest) checks
 * canExecute, backs up request attributes, switches off profile and metadata output, saves the
 * plugin paths and runs executeImpl, then restores everything in a finally block. executeImpl
 * raises a per-request call-depth counter around the RaldaNor call and, for REST output,
 * transforms the result into a DOM fragment and records the status code. Callers read result and
 * status code after execute.
 */
package com.raldanor.common.utils;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.EmbedHttpServletRequestWrapper;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This is a service caller implementation which executes in the same context as
 * the original service.<br>
 * It lauches services in a check depth context to avoid infinite loops.
 */
class SimpleServiceCaller
implements ServiceCaller {

    // ------------------------------------------------------------------------
    // private constants
    // ------------------------------------------------------------------------
    private static final String EF_MAX_CALL_DEPTH = "ef.max.call.depth";
    private static final String EF_SERVICE_EXECUTOR = "ef:service-executor";
    private static final String CALL_DEPTH_PROP = "call-depth";
    /**
     * Request attribute holding the nesting depth as an Integer; it is listed in
     * GLOBAL_SCOPE_ATTRIBUTES, so it is never backed up or restored.
     */
    private static final String CALL_DEPTH_ATTR = "ef:service-executor-call-depth";
    /**
     * Used when ef.max.call.depth is unset or not an integer; with 6, calls run only while the
     * current depth is 0 through 5.
     */
    private static final int DEFAULT_MAX_CALL_DEPTH = 6;

    // ------------------------------------------------------------------------
    // constants
    // ------------------------------------------------------------------------
    static final HashSet<String> GLOBAL_SCOPE_ATTRIBUTES = new HashSet<String>(){{
            // Names here are skipped by backupAttributes, so any value a nested call leaves in
            // them stays on the request after restoreAttributes.
            add(CALL_DEPTH_ATTR);
            add("EF_WEBSERVICE_REQUEST");
            add("EF_SCHEDULED_REQUEST");
            add("IS_ON_SPOOLER_REMOVAL");
            add("USED_LICENSE_ID");
        }};

    /**
     * These are always put in the backup, as null when absent, so restoreAttributes resets them
     * even if they did not exist before the call; null restores follow the servlet rule that
     * setAttribute with null removes the attribute.
     */
    private static final HashSet<String> LOCAL_SCOPE_ATTRIBUTES = new HashSet<String>(){{
            add("EF_SPOOLER_URI");
            add("EF_PLUGIN_PATH");
            add("add.profile");
            add("add.metadata");
        }};

    // ------------------------------------------------------------------------
    // private fields
    // ------------------------------------------------------------------------
    private final ServiceInfo serviceInfo;
    /**
     * Written by execute(Map); stays null when canExecute refuses the call.
     */
    private Node result;
    /**
     * Only changed on the REST output path, so a non-REST call leaves whatever value this instance
     * already holds, initially 200.
     */
    private int statusCode = 200;

    // ------------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------------
    public SimpleServiceCaller(String sdf, String uri) {
        ServiceDefinitionStore store =
                Utils.locate(ServiceDefinitionStore.class);
        serviceInfo = store.getService(sdf, uri);

        // Rejecting an unknown service here means an instance never exists with a null
        // serviceInfo.
        if (serviceInfo == null) {
            String message =  "The service with URI (" + uri + ") from sdf (" + sdf + ") "
                    +"doesn't exist.";
            getLog().error(message);
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public Node getResult() {
        return result;
    }

    void setResult(Node result) {
        this.result = result;
    }

    @Override
    public ServiceCaller execute(Map<String, String[]> parameters) {
        // The wrapper is built over the context's current request, so the nested call shares its
        // attributes context; returning this allows chaining getResult or getStatusCode.
        result = execute(new EmbedHttpServletRequestWrapper(ContextUtils.getContext().getRequest(),
                this.getUri(),
                parameters));
        return this;
    }

    String getUri() {
        return (serviceInfo != null) ? serviceInfo.getURI() : null;
    }

    ServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    Node execute(HttpServletRequest request) {
        if (this.serviceInfo != null) {
            // The depth and spooler checks and the attribute backup act on the context's request,
            // not on the wrapper passed in.
            HttpServletRequest origRequest = ContextUtils.getContext().getRequest();
            if (canExecute(origRequest)) {
                // The backup is taken before the profile and metadata flags change, so the
                // caller's own values come back afterwards.
                Map<String, Object> backupAttributes = backupAttributes(origRequest);

                // Disable profile and metadata for internal calls
                origRequest.setAttribute("add.profile", Boolean.FALSE);
                origRequest.setAttribute("add.metadata", Boolean.FALSE);

                // store the current call
                String callingPlugin = ContextUtils.getContext().getCallingPluginPath();
                // Both paths are read before setPluginPath changes them for the nested call.
                String pluginPath = ContextUtils.getContext().getPluginPath();
                // Set call context
                FilterUtils.setPluginPath(request);
                try {
                    return this.executeImpl(request);
                }
                finally {
                    // Restore call context
                    ContextUtils.getContext()
                    .setCallingPluginPath(callingPlugin);
                    ContextUtils.getContext().setPluginPath(pluginPath);
                    // Runs after the plugin paths are restored and also when executeImpl throws,
                    // so the outer call sees its attributes again.
                    restoreAttributes(origRequest, backupAttributes);
                }
            }
        }
        // Reached when the call is refused; canExecute has already logged the reason.
        return null;
    }

    final Node executeImpl(HttpServletRequest request) {
        // Mark the request as an internal call; for REST output the transformation
        // is applied here
        request.setAttribute("EF_CALLSERVICE_REQUEST", Boolean.TRUE);

        Node node;
        // The increment comes before callRaldaNor and the decrement sits in finally, so the depth
        // returns to its entry value even on an exception. A nested caller in the same request
        // sees depth plus one.
        incrementCallDepth(request);
        try {
            String uri = getUri();
            Node resultNode = callRaldaNor(request);
            Node targetNode = OutputUtils.getResultChildNode(resultNode);
            ActionInfo actionInfo = OutputUtils.getAction(request, uri, targetNode);
            ActionInfo.OutputMode targetOutputMode = ServerUtils.getTargetOutputMode(request, actionInfo);
            // Non-REST results are returned untouched and statusCode is left as it was.
            if (targetOutputMode != ActionInfo.OutputMode.REST) {
                // Don't apply REST output transformation
                node = resultNode;
            } else {
                // The status is computed from the target node before the transformation, so it
                // holds even when the transformation falls back.
                this.statusCode = OutputUtils.defineResponseStatusCode(targetOutputMode, targetNode);

                Map<String, Object> params = new HashMap<>();
                params.put("transformer.request", request);
                params.put("transformer.response", ContextUtils.getContext().getResponse());
                // The transformer input is the output content of the result child, with the
                // request's file as the source's system id.
                params.put("transformer.doc.in", new DOMSource(OutputUtils
                        .getOutputContentNode(OutputUtils.getResultChildNode(resultNode)), ServerUtils
                        .getFileFromRequest(request)));

                Properties preferredProperties = new Properties();
                preferredProperties.setProperty(OutputKeys.METHOD,
                        XMLUtils.findMethod((actionInfo != null) ? actionInfo.outputType() : "text/html"));
                params.put("transformer.preferred.out.props", preferredProperties);

                // Where to store the transformation result
                DocumentFragment fragment = Utils
                        .locate(DocParser.class).newDocument().createDocumentFragment();

                // Apply conversion into the fragment
                DocTransformer docTransformer = Utils.locate(DocTransformer.class);
                try
                {
                    // On failure the error is logged and the untransformed resultNode is returned
                    // in place of the fragment.
                    docTransformer.multiTransform(resultNode, params, new DOMResult(fragment));
                    node = fragment;
                }
                catch (Exception e)
                {
                    getLog().error("Applying REST transformation", e);
                    node = resultNode;
                }
            }
        }
        finally {
            decrementCallDepth(request);
        }
        return node;
    }

    Node callRaldaNor(HttpServletRequest httpServletRequest) {
        Node resultNode;
        RaldaNor raldanor = Utils.locate(RaldaNor.class);
        // Scheduled contexts use execute without a response; other contexts go through process
        // with the context response and a true flag.
        if (ContextUtils.getContext().isScheduledContext()) {
            resultNode = raldanor.execute(getUri(), httpServletRequest);
        } else {
            resultNode = raldanor.process(getUri(),
                    httpServletRequest,
                    ContextUtils.getContext().getResponse(),
                    true);
        }
        return resultNode;
    }

    private static void restoreAttributes(HttpServletRequest request, Map<String, Object> backupAttributes) {
        Set<Entry<String, Object>> entries = backupAttributes.entrySet();
        for (Entry<String, Object> anEntry : entries) {
            String name = anEntry.getKey();
            Object newValue = request.getAttribute(name);
            Object backupValue = anEntry.getValue();
            // A warning is logged only for a non-local attribute that the nested call changed to a
            // different non-null value. Removals and equal values are restored silently.
            // Attributes first added during the call were not backed up, so they stay.
            if (!LOCAL_SCOPE_ATTRIBUTES.contains(name) && newValue != backupValue &&
                    newValue != null && !newValue.equals(backupValue))
            {
                getLog().warn("Restoring request attribute (" + name
                        + ") value (" + newValue + ") "
                        + "with backup value (" + backupValue +").");
            }
            request.setAttribute(name, backupValue);
        }
    }

    private static Map<String, Object> backupAttributes(HttpServletRequest request) {
        Map<String, Object> backupAttributes = new HashMap<String, Object>();

        // Null placeholders make restoreAttributes clear these local attributes when the caller
        // never had them.
        for (String localScopeAttr : LOCAL_SCOPE_ATTRIBUTES) {
            backupAttributes.put(localScopeAttr, null);
        }

        // Backup all request attributes not applying for global scope
        List<String> attributeNames = Collections.list(request.getAttributeNames());

        for (String name : attributeNames) {
            // Everything else, including attributes the caller set, is copied by reference for
            // restore.
            if (!GLOBAL_SCOPE_ATTRIBUTES.contains(name)) {
                backupAttributes.put(name, request.getAttribute(name));
            }
        }
        return backupAttributes;
    }

    boolean canExecute(HttpServletRequest request) {

        String errMsg = "";
        boolean canExecute = true;

        // check max call depth for loops prevention
        canExecute &= (findCallDepth(request) < getMaxCallDepth());
        if (!canExecute) {
            errMsg = "Call depth (" + findCallDepth(request) + ") - "
                    +"Max call depth (" + getMaxCallDepth() + "). ";
        }
        else {
            // during spooler removal processing only spoolers with ttl < 0 are allowed
            boolean isOnSpoolerRemoval = Boolean
                    .valueOf((String)request.getAttribute("IS_ON_SPOOLER_REMOVAL"));
            // This works out to "not in spooler removal, or TTL below zero". The flag is read as a
            // String, so a missing attribute parses to false and the TTL is not consulted.
            canExecute &= ((isOnSpoolerRemoval) &&
                    serviceInfo.getSpooler().timeToLive() < 0 || (!isOnSpoolerRemoval));
            if (!canExecute) {
                errMsg = "Spoolers with TTL >= 0 are not allowed during "
                        +"spooler removal operation. ";
            }
        }

        if (!canExecute) {
            getLog().error("The service (" + getUri() + ") cannot be executed. " + errMsg);
        }
        return canExecute;
    }

    private static int findCallDepth(HttpServletRequest request) {
        // Creating the attribute with 0 lets the later increment and decrement read an Integer on
        // this request.
        Integer callDepth = (Integer) request.getAttribute(CALL_DEPTH_ATTR);
        if (callDepth == null) {
            callDepth = Integer.valueOf(0);
            request.setAttribute(CALL_DEPTH_ATTR, callDepth);
        }
        return callDepth.intValue();
    }

    private static int getMaxCallDepth() {
        try {
            // The property is read on every call, so a changed value takes effect without a
            // restart; an unparsable value falls back to 6.
            return Integer.parseInt(Utils.getProperty(EF_MAX_CALL_DEPTH, String.valueOf(DEFAULT_MAX_CALL_DEPTH)));
        }
        catch (NumberFormatException nfe) {
            return DEFAULT_MAX_CALL_DEPTH;
        }
    }

    private static void decrementCallDepth(HttpServletRequest request) {
        incrementCallDepth(request, -1);
    }

    private static void incrementCallDepth(HttpServletRequest request) {
        incrementCallDepth(request, 1);
    }

    private static void incrementCallDepth(HttpServletRequest request, int increment) {
        Integer callDepth = (Integer) request.getAttribute(CALL_DEPTH_ATTR);
        // Expects the attribute to already hold an Integer, as findCallDepth sets it; a decrement
        // after an increment brings it back to its prior value.
        callDepth = callDepth + increment;
        request.setAttribute(CALL_DEPTH_ATTR, callDepth);
    }

    private static Log getLog() {
        // The logger is looked up on each use rather than kept in a static field.
        return LogFactory.getLog(SimpleServiceCaller.class);
    }

    @Override
    public int getStatusCode() {
        // Meaningful after a REST-mode execute; otherwise it reports 200 or the value left by an
        // earlier REST call on this instance.
        return this.statusCode;
    }
}
