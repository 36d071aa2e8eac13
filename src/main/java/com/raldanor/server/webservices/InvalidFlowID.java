/*
 * Exception recording the flow ID that failed a lookup; constructors without a message use
 * "Invalid Flow ID".
 */
package com.raldanor.server.webservices;

/**
 * This exception represent an invalid Flow ID
 */
public class InvalidFlowID extends RaldaNorWSExceptionBase {

    private static final long serialVersionUID = -2171522436731483033L;

    private java.lang.String flowID;

    public InvalidFlowID(java.lang.String _message, java.lang.String flowID) {
        super(_message);
        this.flowID = flowID;
    }

    /**
     * The ID is stored in its own field and is not added to the default message.
     */
    public InvalidFlowID(java.lang.String flowID) {
        this();
        this.flowID = flowID;
    }

    public InvalidFlowID() {
        super("Invalid Flow ID");
    }

    public java.lang.String getFlowID() {
        return this.flowID;
    }

    public void setFlowID(java.lang.String flowID) {
        this.flowID = flowID;
    }

}
