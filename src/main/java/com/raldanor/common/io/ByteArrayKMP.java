/*
 * Finds the first occurrence of a fixed byte pattern in a byte array using the Knuth-Morris-Pratt
 * method. The constructor builds a fallback table once, and every search overload ends in one
 * static routine that scans the data forward without re-reading bytes.
 */
package com.raldanor.common.io;

import com.raldanor.timing.Traced;

public class ByteArrayKMP {

    private final byte[] patternBytes;
    /**
     * Fallback table: next[i] is the length of the longest proper prefix of pattern[0..i-1] that
     * is also its suffix; for the pattern ABAB it is [-1, 0, 0, 1].
     */
    private final int[] next;

    public ByteArrayKMP(byte... pattern) {
        this.patternBytes = pattern;
        this.next = new int[this.patternBytes.length];
        // The -1 at index 0 tells both loops that no shorter prefix is left, so they advance past
        // the current byte.
        this.next[0] = -1;
        int i = 0;
        int j = -1;
        final int len = next.length - 1;
        while (i < len) {
            while (j >= 0 && patternBytes[i] != patternBytes[j]) {
                j = next[j];
            }
            i++;
            j++;
            next[i] = j;
        }
    }

    @Traced(tag = "kmp.search")
    public int search(byte[] dataToSearch, int start, int length) {
        return searchBody(this, dataToSearch, start, length);
    }

    public int search(byte[] dataToSearch, int start) {
        return search(dataToSearch, start, dataToSearch.length - start);
    }

    public int search(byte[] dataToSearch) {
        return search(dataToSearch, 0);
    }

    private static int searchBody(final ByteArrayKMP self, byte[] dataToSearch, int start, int length) {
        if (start + length > dataToSearch.length) {
            throw new IllegalArgumentException("Invalid range");
        }
        int i = start;
        int j = 0;
        final int end = start + length;
        // The scan stops on a full match (j reaches the pattern length) or at the range end, so a
        // match must fit wholly inside [start, start+length).
        while (j < self.next.length && i < end) {
            while (j >= 0 && dataToSearch[i] != self.patternBytes[j]) {
                j = self.next[j];
            }
            j++;
            i++;
        }
        // When j equals the pattern length, i is one past the match, so i minus the pattern length
        // is where it starts; for data xABAB and pattern ABAB this gives 5-4=1.
        return (j == self.next.length) ? i - self.next.length : -1;
    }

}
