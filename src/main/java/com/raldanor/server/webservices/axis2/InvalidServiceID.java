/*
 * Checked exception that can carry a Fault1 bean next to the usual message and cause. None of the
 * four constructors sets the fault, so it stays null until setFaultMessage is called.
 */
package com.raldanor.server.webservices.axis2;

@SuppressWarnings("javadoc")
public class InvalidServiceID extends Exception{
    
    private static final long serialVersionUID = 1590583307938L;
    
    private  com.raldanor.server.webservices.axis2.beans.Fault1 faultMessage;

    
        /**
         * With no arguments the message is the class's simple name.
         */
        public InvalidServiceID() {
            super("InvalidServiceID");
        }

        public InvalidServiceID(java.lang.String s) {
           super(s);
        }

        public InvalidServiceID(java.lang.String s, java.lang.Throwable ex) {
          super(s,ex);
        }

        public InvalidServiceID(java.lang.Throwable cause) {
            super(cause);
        }
    

    public void setFaultMessage(com.raldanor.server.webservices.axis2.beans.Fault1 msg){
       faultMessage = msg;
    }
    
    public com.raldanor.server.webservices.axis2.beans.Fault1 getFaultMessage(){
       return faultMessage;
    }
}
