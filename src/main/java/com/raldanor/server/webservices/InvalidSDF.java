/*
 * Exception holding the service definition file URL that could not be used, with a default message
 * when none is given.
 */
package com.raldanor.server.webservices;

/**
 * This exception signals that the SDF with the given URL is not available.
 * 
 */
public class InvalidSDF extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = 8815629759691340067L;

    private String sdfURL;

    public InvalidSDF(String _message, String sdfURL) {
        super(_message);
        this.sdfURL = sdfURL;
    }

    /**
     * This one-argument form appends the URL to the message, for example "Invalid Service
     * Definition File URL: x" for URL x.
     */
    public InvalidSDF(String sdfURL) {
        this("Invalid Service Definition File URL: " + sdfURL, sdfURL);
    }

    public InvalidSDF() {
        super("Invalid Service Definition File URL");
    }

    public String getSdfURL() {
        return this.sdfURL;
    }

    public void setSdfURL(String sdfURL) {
        this.sdfURL = sdfURL;
    }

}
