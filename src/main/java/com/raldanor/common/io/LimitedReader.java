/*
 * Caps how many characters can be read through a wrapped Reader, using the ef.output.limit
 * property or a default of 52428800. Bulk reads shrink each request to the allowance left. Once
 * the allowance is used up, the first bulk read with room for it returns a fixed truncation notice
 * instead of data, and reads after that throw LimitExceededException.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

public class LimitedReader extends FilterReader {

    public static final int DEFAULT_BYTE_LIMIT = 52428800;

    private final long byteLimit;
    /**
     * Running count of characters passed through, shared by both read methods.
     */
    private long total;
    /**
     * Makes sure the truncation notice is returned at most once.
     */
    private boolean truncated;

    private static final String MSG = " --- OUTPUT TRUNCATED by RaldaNor...\n";
    private static final char[] MSG_BUF = MSG.toCharArray();

    public LimitedReader(Reader reader) {
        this(reader, getByteLimit());
    }

    public LimitedReader(Reader reader, long bytesLimit) {
        super(reader);
        // Zero or a negative limit falls back to the default.
        if (bytesLimit <= 0) {
            this.byteLimit = LimitedReader.DEFAULT_BYTE_LIMIT;
        } else {
            this.byteLimit = bytesLimit;
        }
    }

    private static long getByteLimit() {
        String limit = Utils.getProperty("ef.output.limit");
        if (Utils.isVoid(limit)) {
            limit = Long.toString(LimitedReader.DEFAULT_BYTE_LIMIT);
        }
        // A non-numeric property value makes parseLong throw NumberFormatException.
        return Long.parseLong(limit);
    }

    @Override
    public int read() throws IOException, LimitExceededException {
        if (total > byteLimit) {
            throw new LimitExceededException("Limit exceeded reading char", byteLimit);
        }
        ++total;
        return super.read();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException, LimitExceededException {
        // Example: with byteLimit 100 and total 90, a request for 50 chars asks the wrapped reader
        // for only 10.
        final long limit = byteLimit - total;
        if (limit <= 0) {
            // If the caller's buffer is shorter than the notice, it throws at once and the notice
            // is never returned.
            if (len >= MSG_BUF.length && !truncated) {
                System.arraycopy(MSG_BUF, 0, cbuf, off, MSG_BUF.length);
                truncated = true;
                return MSG_BUF.length;
            } else {
                throw new LimitExceededException("Limit exceeded reading buffer", byteLimit);
            }
        }
        final int result;
        try {
            result = super.read(cbuf, off, (int) Math.min(limit, len));
        } catch (NullPointerException npe) {
            return -1; // EOF
        }
        // A -1 end-of-stream result leaves total unchanged.
        if (result > 0) {
            total += result;
        }
        return result;
    }
}
