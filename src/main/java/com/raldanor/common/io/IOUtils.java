/*
 * File helper that treats platform-hidden files and dot files alike as hidden.
 */
package com.raldanor.common.io;

import java.io.File;

/**
 * File helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * @param file a file
     * @return true when the file is hidden by the platform or its name starts with a dot
     */
    public static boolean isHidden(final File file) {
        // The name check also catches dot files on platforms where isHidden looks only at a file
        // attribute.
        return file.isHidden() || file.getName().startsWith(".");
    }
}
