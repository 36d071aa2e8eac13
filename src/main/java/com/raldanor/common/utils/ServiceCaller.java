/*
 * Runs a service within the current request. create gives a caller bound to one SDF and URI,
 * execute runs it and returns that same caller, and getResult and getStatusCode read what that run
 * left, so calls chain as create(sdf, uri).execute(params).getResult(). Parameters map each name
 * to an array, so one name may carry several values.
 */
package com.raldanor.common.utils;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Calls a service from inside another one, in the request of the calling service.
 */
public interface ServiceCaller {

    /**
     * Runs the service with the parameters.
     *
     * @param parameters the request parameters of the run, by name
     * @return this caller, holding the result
     */
    ServiceCaller execute(Map<String, String[]> parameters);

    /**
     * @return the output of the last run, or <code>null</code> when the call was refused
     */
    Node getResult();

    /**
     * @return the HTTP status of the last run: 200, or for REST output the one its exit code
     *         gives
     */
    int getStatusCode();

    /**
     * @param sdf the path of the SDF defining the service
     * @param uri the URI of the service, //SDF/ID
     * @return a caller running the service in the current request
     * @throws IllegalArgumentException when the SDF defines no such service
     */
    static ServiceCaller create(final String sdf, final String uri) {
        // Every call builds a new SimpleServiceCaller, so two callers never share a last result.
        return new SimpleServiceCaller(sdf, uri);
    }
}
