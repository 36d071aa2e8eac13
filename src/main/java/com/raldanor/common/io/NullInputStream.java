/*
 * A stateless input stream that is at its end from the start, shared as a single instance.
 */
package com.raldanor.common.io;

import java.io.InputStream;

/**
 * An input stream that is always at its end.
 */
public final class NullInputStream extends InputStream {

    private static final NullInputStream INSTANCE = new NullInputStream();

    private NullInputStream() {
    }

    /**
     * @return the shared empty stream
     */
    public static NullInputStream sharedInstance() {
        return INSTANCE;
    }

    @Override
    public int read() {
        // InputStream's bulk read calls this first, so a bulk read of any non-zero length also
        // returns -1.
        return -1;
    }
}
