/*
 * Checked exception that the skeleton's authenticate and initSession operations throw after
 * converting the core exception of the same name. It can carry a Fault4 bean as its fault payload.
 */
package com.raldanor.server.webservices.axis2;

public class InvalidCredentials extends Exception{
    
    private static final long serialVersionUID = 1590583307947L;
    
    /**
     * Stays null unless setFaultMessage is called, since no constructor sets it.
     */
    private com.raldanor.server.webservices.axis2.beans.Fault4 faultMessage;

    public InvalidCredentials() {
        super("InvalidCredentials");
    }

    public InvalidCredentials(java.lang.String s) {
        super(s);
    }

    public InvalidCredentials(java.lang.String s, java.lang.Throwable ex) {
      super(s,ex);
    }

    public InvalidCredentials(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(com.raldanor.server.webservices.axis2.beans.Fault4 msg){
       faultMessage = msg;
    }

    public com.raldanor.server.webservices.axis2.beans.Fault4 getFaultMessage(){
       return faultMessage;
    }
}
