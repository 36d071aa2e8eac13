/*
 * Checked exception that can carry a Fault5 bean next to the usual message and cause. None of the
 * four constructors sets the fault, so it stays null until setFaultMessage is called.
 */
package com.raldanor.server.webservices.axis2;

@SuppressWarnings("javadoc")
public class InvalidServiceOption extends Exception{
    
    private static final long serialVersionUID = 1590583307931L;
    
    private  com.raldanor.server.webservices.axis2.beans.Fault5 faultMessage;

    
        /**
         * With no arguments the message is the class's simple name.
         */
        public InvalidServiceOption() {
            super("InvalidServiceOption");
        }

        public InvalidServiceOption(java.lang.String s) {
           super(s);
        }

        public InvalidServiceOption(java.lang.String s, java.lang.Throwable ex) {
          super(s,ex);
        }

        public InvalidServiceOption(java.lang.Throwable cause) {
            super(cause);
        }
    

    public void setFaultMessage(com.raldanor.server.webservices.axis2.beans.Fault5 msg){
       faultMessage = msg;
    }
    
    public com.raldanor.server.webservices.axis2.beans.Fault5 getFaultMessage(){
       return faultMessage;
    }
}
