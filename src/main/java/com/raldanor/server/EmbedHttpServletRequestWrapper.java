/*
 * Hands a called service the calling request with the call's own parameters. The parameter methods
 * read only the map given at construction, and getPathTranslated points at the called service's
 * definition file. Everything else, the query string included, still comes from the calling
 * request.
 */
package com.raldanor.server;

import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.utils.Utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request of a service called from inside another: the calling request, with its session,
 * attributes and headers, naming the SDF of the called service and carrying only the parameters
 * of the call.
 */
public class EmbedHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private final String uri;

    private final Map<String, String[]> parameters;

    /**
     * @param request the request of the calling service
     * @param uri the URI of the called service, //SDF/ID
     * @param parameters the parameters of the call, by name
     */
    public EmbedHttpServletRequestWrapper(final HttpServletRequest request, final String uri,
            final Map<String, String[]> parameters) {
        super(request);
        this.uri = uri;
        // The map is copied and made read-only, so later changes to the caller's map do not show.
        // The names keep the order in which the caller's map iterated them.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<String, String[]>(parameters));
    }

    /**
     * @return the SDF defining the called service, else the one of the calling request
     */
    @Override
    public String getPathTranslated() {
        final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
        // The store is looked up on every call. With no store, or no service for the URI, the
        // calling request's value is kept.
        final ServiceInfo service = (store == null) ? null : store.getService(uri);
        return (service == null) ? super.getPathTranslated() : service.getFile();
    }

    @Override
    public String getParameter(final String name) {
        final String[] values = parameters.get(name);
        // A name that is absent, or mapped to an empty array, gives null; otherwise the first
        // value is returned.
        return (values == null || values.length == 0) ? null : values[0];
    }

    @Override
    public String[] getParameterValues(final String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
