package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementors of this interface provide access to the HttpServletRequest /
 * HttpServletResponse pair of objects given as arguments to the the doGet or
 * doPost methods of an HttpServlet.
 * 
 */
public interface HttpServletRequestResponseProvider {

    /**
     * Call this method to retrieve the current HttpServletRequest.
     */
    HttpServletRequest getRequest();

    /**
     * Call this method to retrieve the current HttpServletResponse.
     */
    HttpServletResponse getResponse();

}
