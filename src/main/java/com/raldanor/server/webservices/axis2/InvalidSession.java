/*
 * Checked exception that can carry a Fault3 bean next to the usual message and cause. None of the
 * four constructors sets the fault, so it stays null until setFaultMessage is called.
 */
package com.raldanor.server.webservices.axis2;

@SuppressWarnings("javadoc")
public class InvalidSession extends Exception{
    
    private static final long serialVersionUID = 1590583307961L;
    
    private  com.raldanor.server.webservices.axis2.beans.Fault3 faultMessage;

    
        /**
         * With no arguments the message is the class's simple name.
         */
        public InvalidSession() {
            super("InvalidSession");
        }

        public InvalidSession(java.lang.String s) {
           super(s);
        }

        public InvalidSession(java.lang.String s, java.lang.Throwable ex) {
          super(s,ex);
        }

        public InvalidSession(java.lang.Throwable cause) {
            super(cause);
        }
    

    public void setFaultMessage(com.raldanor.server.webservices.axis2.beans.Fault3 msg){
       faultMessage = msg;
    }
    
    public com.raldanor.server.webservices.axis2.beans.Fault3 getFaultMessage(){
       return faultMessage;
    }
}
