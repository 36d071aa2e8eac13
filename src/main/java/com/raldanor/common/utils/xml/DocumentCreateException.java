/*
 * A checked exception for a document that could not be loaded or parsed, keeping the underlying
 * error as its cause when one is given.
 */
package com.raldanor.common.utils.xml;

/**
 * A document could not be loaded or parsed.
 */
public class DocumentCreateException extends Exception {

    private static final long serialVersionUID = 3871186021694398235L;

    /**
     * @param message what failed
     */
    public DocumentCreateException(final String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the underlying error
     */
    public DocumentCreateException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
