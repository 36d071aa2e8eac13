/*
 * Checked exception that carries a Fault2 wrapper as its fault message;
 * Axis2BeansAdapter.toRaldaNorInternalExceptionBean fills the wrapper so the fault bean travels
 * with the thrown exception.
 */
package com.raldanor.server.webservices.axis2;

import com.raldanor.server.webservices.axis2.beans.Fault2;

public class RaldaNorInternalException extends Exception {

    private final static long serialVersionUID = 1590583307954L;

    /**
     * Uses the class name as the message.
     */
    public RaldaNorInternalException(){
        super("RaldaNorInternalException");
    }

    public RaldaNorInternalException(java.lang.String s) {
        super(s);
    }

    public RaldaNorInternalException(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public RaldaNorInternalException(java.lang.Throwable cause) {
        super(cause);
    }

    /**
     * Stays null unless setFaultMessage is called, because no constructor sets it.
     */
    private Fault2 faultMessage;

    public void setFaultMessage(Fault2 msg){
       faultMessage = msg;
    }

    public Fault2 getFaultMessage(){
       return faultMessage;
    }
}
