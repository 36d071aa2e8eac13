/*
 * Walks a directory tree depth first, entering every subdirectory and collecting the non-directory
 * entries that the optional filter accepts into one flat array.
 */
package com.raldanor.common.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files below a directory, at any depth, that its filter accepts.
 */
public class DirectoryScanner {

    private final FileFilter fileFilter;

    /**
     * A scanner that accepts every file.
     */
    public DirectoryScanner() {
        this(null);
    }

    /**
     * @param fileFilter the files to keep (directories are always entered); null keeps all
     */
    public DirectoryScanner(final FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    /**
     * @param directory the directory to scan
     * @return the accepted files below it, in path order; empty, never null, when there are none
     *     or the directory cannot be read
     */
    public File[] scan(final File directory) {
        final List<File> result = new ArrayList<File>();
        scan(directory, result);
        return result.toArray(new File[0]);
    }

    private void scan(final File directory, final List<File> result) {
        // listFiles returns null for a non-directory or on an I/O error; such a directory is then
        // skipped silently, and at the top level the result is empty.
        final File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        // File sorts by path name, so when a/ holding c.txt sits beside b.txt the result is
        // a/c.txt, then b.txt.
        Arrays.sort(children);
        for (final File child : children) {
            if (child.isDirectory()) {
                scan(child, result);
            } else if (fileFilter == null || fileFilter.accept(child)) {
                result.add(child);
            }
        }
    }
}
