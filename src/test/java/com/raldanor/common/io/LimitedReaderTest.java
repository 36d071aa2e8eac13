/*
 * Checks LimitedReader, which passes characters through up to a limit, then returns a truncation
 * notice, then throws LimitExceededException. It also checks LimitedReader's use under
 * RaldaNorFilterReader to pick the lines after or before a marker line.
 */
package com.raldanor.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class LimitedReaderTest {

    /**
     * Reads to the end and rejoins the lines with newlines, so a trailing newline is always added.
     */
    private static String drain(final BufferedReader reader) throws IOException {
        final StringBuilder sb = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void outputPastTheLimitGivesTheNoticeThenLimitExceededException() throws IOException {
        final LimitedReader reader = new LimitedReader(new StringReader("0123456789ABCDEF"), 10);
        final char[] buf = new char[64];

        // With a limit of 10, the first read returns exactly the first 10 of the 16 characters
        // even though the buffer holds 64.
        assertEquals("0123456789", new String(buf, 0, reader.read(buf, 0, buf.length)));
        assertTrue(new String(buf, 0, reader.read(buf, 0, buf.length)).contains("OUTPUT TRUNCATED"));
        try {
            reader.read(buf, 0, buf.length);
            fail("no LimitExceededException");
        } catch (final LimitExceededException expected) {
            assertTrue(expected.getMessage().contains("10"));
        }
    }

    @Test
    public void processOutputIsFilteredAfterTheMarkerWithinTheLimit() throws IOException {
        // as AbstractAuthorizationService.update reads a process output
        final String out = "profile noise\nMARK-42\n<ef:auth/>\n";
        final BufferedReader std = new RaldaNorFilterReader(new LimitedReader(new StringReader(out), 100), "MARK-42");
        assertEquals("<ef:auth/>\n", drain(std));

        // The third argument makes the reader return the lines before the marker; switching it off
        // lets the same reader go on past the marker, and the marker line itself is never
        // returned.
        final RaldaNorFilterReader err = new RaldaNorFilterReader(new StringReader(out), "MARK-42", true);
        assertEquals("profile noise\n", drain(err));
        err.setReadPreceding(false);
        assertEquals("<ef:auth/>\n", drain(err));
    }

    @Test(expected = LimitExceededException.class)
    public void processOutputOverTheLimitFails() throws IOException {
        final StringBuilder out = new StringBuilder("MARK-42\n");
        for (int i = 0; i < 1000; i++) {
            out.append("line ").append(i).append('\n');
        }
        // A thousand lines come to far more than 500 characters, so draining hits the limit.
        drain(new RaldaNorFilterReader(new LimitedReader(new StringReader(out.toString()), 500), "MARK-42"));
    }
}
