/*
 * Supplies a DirectoryScanner set up for the spooler repository tools, whose only filter rejects
 * the files IOUtils.isHidden reports as hidden.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.io.IOUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Helpers of the spooler repository and its tools.
 */
public final class SpoolerRepositoryUtils {

    /**
     * The class holds static helpers only, so no instance is ever made.
     */
    private SpoolerRepositoryUtils() {
    }

    /**
     * @return a scanner listing the repository files below a directory, at any depth; hidden
     *         files are left out
     */
    public static DirectoryScanner createDirectoryScanner() {
        return new DirectoryScanner(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return !IOUtils.isHidden(file);
            }
        });
    }
}
