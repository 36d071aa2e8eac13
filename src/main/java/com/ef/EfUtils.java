/*
 * Holds static string checks; the private constructor keeps the class from being instantiated.
 */
package com.ef;

/**
 * Small helpers for scriptlets.
 */
public final class EfUtils {

    private EfUtils() {
    }

    /**
     * @param s a string, may be null
     * @return <code>true</code> when it is null, empty or only white space
     */
    public static boolean isVoid(final String s) {
        // trim() drops leading and trailing spaces and control characters, so a string of only
        // spaces and tabs counts as void.
        return s == null || s.trim().length() == 0;
    }
}
