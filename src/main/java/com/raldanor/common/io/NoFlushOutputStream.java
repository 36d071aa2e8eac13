/*
 * Wraps a stream so that flush calls from intermediate writers are swallowed, and only the owner's
 * explicit doFlush reaches the wrapped stream.
 */
package com.raldanor.common.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that ignores flush(), so that a writer cannot flush it before its owner is
 * ready; the owner flushes it with {@link #doFlush()}.
 */
public class NoFlushOutputStream extends FilterOutputStream {

    /**
     * @param out the stream to write to
     */
    public NoFlushOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Writes the bytes to the wrapped stream in one call.
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // FilterOutputStream's own version writes byte by byte, so this override forwards the
        // whole range at once.
        out.write(b, off, len);
    }

    /**
     * Does nothing: see {@link #doFlush()}.
     */
    @Override
    public void flush() {
        // ignored on purpose
    }

    /**
     * Flushes the wrapped stream.
     *
     * @throws IOException if the wrapped stream fails
     */
    public void doFlush() throws IOException {
        // close(), inherited from FilterOutputStream, calls the no-op flush() above, not this
        // method.
        out.flush();
    }
}
