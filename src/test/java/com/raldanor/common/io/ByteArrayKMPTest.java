/*
 * Checks that a KMP byte search returns the index of the first match at or after a start offset,
 * returns -1 when there is none, and rejects a range past the data.
 */
package com.raldanor.common.io;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteArrayKMPTest {

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void findsTheFirstMatchWithinTheRange() {
        final ByteArrayKMP kmp = new ByteArrayKMP(bytes("ABABC"));
        final byte[] data = bytes("ABABABCxxABABC");

        // The attempt at 0 fails at the fifth byte and the prefix table resumes at 2, where
        // "ABABC" fits; searching from 3, the next fit is at 9.
        assertEquals(2, kmp.search(data));
        assertEquals(9, kmp.search(data, 3));
        // the match at 9..13 does not end inside 3..12
        assertEquals(-1, kmp.search(data, 3, 10));
        assertEquals(-1, new ByteArrayKMP(bytes("ABD")).search(data));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsARangePastTheData() {
        // A range reaching to 5 goes past the 3-byte data.
        new ByteArrayKMP(bytes("A")).search(bytes("AAA"), 2, 5);
    }
}
