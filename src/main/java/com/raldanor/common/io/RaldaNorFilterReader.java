/*
 * Reads a process output split at a marker line, the line equal to the unique id after trimming.
 * readLine does the filtering; read(char[]) and read() rebuild a character stream from its lines,
 * so every read passes through the filter. One reader can serve both halves: read in
 * read-preceding mode until null, then call setReadPreceding(false) to read the rest.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Splits a process output at its marker line, a line holding only the unique id the process
 * prints. In read-preceding mode the reader gives the lines before the marker and ends there;
 * otherwise it skips up to the marker and gives the lines after it. The marker line itself is
 * never returned. Without a unique id there is no marker: nothing precedes, everything follows.
 */
public class RaldaNorFilterReader extends BufferedReader {

    private final String uniqueId;

    private boolean readPreceding;

    /**
     * True once the marker has been consumed, or from the start when there is no unique id.
     */
    private boolean markerPassed;

    /** the rest of the current line for the char reads */
    private String pending = "";

    /**
     * A reader of the lines after the marker.
     *
     * @param in the process output
     * @param uniqueId the marker
     */
    public RaldaNorFilterReader(final Reader in, final String uniqueId) {
        this(in, uniqueId, false);
    }

    /**
     * @param in the process output
     * @param uniqueId the marker
     * @param readPreceding true to read the lines before the marker
     */
    public RaldaNorFilterReader(final Reader in, final String uniqueId, final boolean readPreceding) {
        super(in);
        this.uniqueId = uniqueId;
        this.readPreceding = readPreceding;
        this.markerPassed = Utils.isVoid(uniqueId);
    }

    /**
     * Switches between the lines before the marker and the lines after it.
     *
     * @param readPreceding true to read the lines before the marker
     */
    public void setReadPreceding(final boolean readPreceding) {
        this.readPreceding = readPreceding;
    }

    @Override
    public String readLine() throws IOException {
        if (readPreceding) {
            if (markerPassed) {
                return null;
            }
            final String line = super.readLine();
            // Example: for the lines a, " ID ", b with id ID, this mode returns a, then null on
            // the trimmed marker match, and keeps returning null after that.
            if (isMarker(line)) {
                markerPassed = true;
                return null;
            }
            return line;
        }
        // Skips lines up to and including the marker; when the output ends without a marker,
        // nothing follows and null is returned.
        while (!markerPassed) {
            final String line = super.readLine();
            if (line == null) {
                return null;
            }
            markerPassed = isMarker(line);
        }
        return super.readLine();
    }

    private boolean isMarker(final String line) {
        return line != null && line.trim().equals(uniqueId);
    }

    @Override
    public int read() throws IOException {
        final char[] c = new char[1];
        // A returned char lies between 0 and 65535, so -1 only ever means end of stream.
        return read(c, 0, 1) < 0 ? -1 : c[0];
    }

    /**
     * Reads the filtered lines, each ended by a new line.
     */
    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pending.isEmpty()) {
            final String line = readLine();
            if (line == null) {
                return -1;
            }
            // readLine drops the original line terminators, so each line is ended here by a single
            // new line.
            pending = line + "\n";
        }
        final int n = Math.min(len, pending.length());
        pending.getChars(0, n, cbuf, off);
        // Example: for the line ab and len 1, this copies a and keeps b plus the new line for the
        // next call.
        pending = pending.substring(n);
        return n;
    }
}
