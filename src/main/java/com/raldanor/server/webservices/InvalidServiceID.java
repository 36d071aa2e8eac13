/*
 * Exception recording an unrecognised service ID; the no-argument and ID-only constructors share
 * the message "Invalid Service ID".
 */
package com.raldanor.server.webservices;

/**
 * This exception represent an invalid Service ID
 */
public class InvalidServiceID extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = 1656773078763061445L;

    private String serviceID;

    public InvalidServiceID(String _message, String serviceID) {
        super(_message);
        this.serviceID = serviceID;
    }

    /**
     * Takes its message from the no-argument constructor, then stores the ID.
     */
    public InvalidServiceID(String serviceID) {
        this();
        this.serviceID = serviceID;
    }

    public InvalidServiceID() {
        super("Invalid Service ID");
    }

    public String getServiceID() {
        return this.serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

}
