/*
 * Checked exception base that keeps its message in a separate settable field alongside the message
 * passed to Exception.
 */
package com.raldanor.server.webservices;

public class RaldaNorWSExceptionBase extends Exception
{
    private String exceptionMessage;

    /**
     * The no-argument form stores an empty string in exceptionMessage, while getMessage stays
     * null.
     */
    public RaldaNorWSExceptionBase()
    {
        super();
        setExceptionMessage("");
    }

    public RaldaNorWSExceptionBase(String message)
    {
        super(message);
        setExceptionMessage(message);
    }

    public RaldaNorWSExceptionBase(String message, Throwable throwable)
    {
        super(message, throwable);
        setExceptionMessage(message);
    }

    public void setExceptionMessage(String message)
    {
        this.exceptionMessage = message;
    }

    public String getExceptionMessage()
    {
        return exceptionMessage;
    }
}
