/*
 * Checked exception that SDF-bound operations such as runService and getServices throw after
 * converting the core exception of the same name, with an optional Fault payload.
 */
package com.raldanor.server.webservices.axis2;

public class InvalidSDF extends Exception{
    
    private static final long serialVersionUID = 1590583307969L;
    
    private com.raldanor.server.webservices.axis2.beans.Fault faultMessage;

    public InvalidSDF() {
        super("InvalidSDF");
    }

    public InvalidSDF(java.lang.String s) {
        super(s);
    }

    public InvalidSDF(java.lang.String s, java.lang.Throwable ex) {
      super(s,ex);
    }

    public InvalidSDF(java.lang.Throwable cause) {
        super(cause);
    }

    /**
     * Replaces any earlier fault bean, and null is accepted.
     */
    public void setFaultMessage(com.raldanor.server.webservices.axis2.beans.Fault msg){
       faultMessage = msg;
    }

    public com.raldanor.server.webservices.axis2.beans.Fault getFaultMessage(){
       return faultMessage;
    }
}
