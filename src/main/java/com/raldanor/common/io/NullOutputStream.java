/*
 * A stateless sink shared as a single instance; both write overrides drop their data.
 */
package com.raldanor.common.io;

import java.io.OutputStream;

/**
 * An output stream that discards everything written to it.
 */
public final class NullOutputStream extends OutputStream {

    private static final NullOutputStream INSTANCE = new NullOutputStream();

    private NullOutputStream() {
    }

    /**
     * @return the shared discarding stream
     */
    public static NullOutputStream sharedInstance() {
        return INSTANCE;
    }

    @Override
    public void write(final int b) {
        // discarded
    }

    /**
     * Overridden so that a large write returns at once instead of calling write(int) once per
     * byte.
     */
    @Override
    public void write(final byte[] b, final int off, final int len) {
        // discarded
    }
}
