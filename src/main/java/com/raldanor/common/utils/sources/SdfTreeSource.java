package com.raldanor.common.utils.sources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Directory based implementation of Source, which caches the timestamp for performance.
 *
 */
public final class SdfTreeSource extends AbstractSource {

    private final File itsFile;

    /**
     * Constructs a SdfTreeSource from a File.
     *
     * @param file the input directory
     * @throws SourceCreateException if the directory is not readable, does not exist, or is not a
     *     directory.
     */
    public SdfTreeSource(File file) throws SourceCreateException {
        // Checks run in order: existence, readability, then directory.
        checkFile(file);
        itsFile = file;
        setLastModified(getCurrentModified());
    }

    private static void checkFile(File file) throws SourceCreateException {
        if (file == null) {
            throw new IllegalArgumentException("Input Directory can not be NULL.");
        }
        final String absolutePath = file.getAbsolutePath();
        if (!file.exists()) {
            throw new SourceCreateException(String.format("The path (%s) does not exist.", absolutePath));
        }

        if (!file.canRead()) {
            throw new SourceCreateException(String.format("The path (%s) is not readable.", absolutePath));
        }

        if (!file.isDirectory()) {
            throw new SourceCreateException(String.format("The path (%s) is not a directory.", absolutePath));
        }
    }

    @Override
    public boolean wasModified() {
        boolean wasModified = super.wasModified();

        if (!wasModified) {
            // A directory that has become unreadable counts as modified even when no timestamp
            // changed.
            wasModified = !itsFile.canRead();
        }
        return wasModified;
    }

    /** {@inheritDoc} */
    public String toString() {
        return "SdfTreeSource[" + itsFile + "]";
    }

    /** {@inheritDoc} */
    public InputStream getInputStream() throws IOException {
        // A directory has no content stream; only its timestamp is used.
        throw new UnsupportedOperationException();
    }

    @Override
    protected long getCurrentModified() {
        // A directory that can no longer be listed (replaced by a file, an I/O error) counts as
        // modified now.
        final File[] children = itsFile.listFiles();
        if (itsFile.exists() && itsFile.canRead() && children != null) {
            long lastModified = itsFile.lastModified();
            for (File child : children) {
                if (child.canRead()) {
                    lastModified = Math.max(lastModified, child.lastModified());
                }
            }
            return lastModified;
        } else {
            return new Date().getTime();
        }
    }

    @Override
    protected String resourceName() {
        return itsFile.getName();
    }
}
