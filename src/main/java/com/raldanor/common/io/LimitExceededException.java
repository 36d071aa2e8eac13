/*
 * An IOException for readers that stop at a size limit; the limit is appended to the message.
 */
package com.raldanor.common.io;

import java.io.IOException;

/**
 * Thrown when a reader goes past its limit.
 */
public class LimitExceededException extends IOException {

    private static final long serialVersionUID = -2402383419404587946L;

    /**
     * @param message what was being read
     * @param limit the limit that was exceeded
     */
    public LimitExceededException(final String message, final long limit) {
        // For message "output" and limit 1024 the text is "output (limit 1024)".
        super(message + " (limit " + limit + ")");
    }
}
