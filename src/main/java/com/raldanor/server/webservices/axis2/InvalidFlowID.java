/*
 * Checked exception that flow operations such as getFlowStatus and destroyFlow throw after
 * converting the core exception of the same name, with an optional Fault6 payload.
 */
package com.raldanor.server.webservices.axis2;

public class InvalidFlowID extends Exception{
    
    private static final long serialVersionUID = 1590583307920L;
    
    private com.raldanor.server.webservices.axis2.beans.Fault6 faultMessage;

    /**
     * When no text is given, the class name becomes the message.
     */
    public InvalidFlowID() {
        super("InvalidFlowID");
    }

    public InvalidFlowID(java.lang.String s) {
        super(s);
    }

    public InvalidFlowID(java.lang.String s, java.lang.Throwable ex) {
      super(s,ex);
    }

    public InvalidFlowID(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(com.raldanor.server.webservices.axis2.beans.Fault6 msg){
       faultMessage = msg;
    }

    public com.raldanor.server.webservices.axis2.beans.Fault6 getFaultMessage(){
       return faultMessage;
    }
}
