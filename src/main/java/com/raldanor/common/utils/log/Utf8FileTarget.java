/*
 * File target that writes each formatted event as UTF-8 bytes, reopening the file first if it no
 * longer exists on disk. setOutputStream captures the stream handed to the superclass so that
 * write can encode and write the bytes itself. Writes are synchronized, and every failure goes to
 * the error handler instead of being thrown.
 */
package com.raldanor.common.utils.log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log.format.Formatter;
import org.apache.log.output.io.FileTarget;

public class Utf8FileTarget extends FileTarget {
    private OutputStream stream;
    
    public Utf8FileTarget(final File file, final boolean append, final Formatter formatter) 
        throws IOException {
        super(file, append, formatter);
    }
    
    protected synchronized void setOutputStream(final OutputStream stream) {
        super.setOutputStream(stream);
        // write reads this reference; it stays null until a stream has been set.
        this.stream = stream;
    }
    
    protected synchronized void write(final String data) {
        // Check if the file still exists
        if(!getFile().exists()) {
            try {
                // If reopening fails, the error is reported and this event is dropped.
                openFile();
            } catch(final IOException ioe) {
                getErrorHandler().error(String.format("Recreating '%s' that was deleted", getFile()), ioe, null);
                return;
            }
        }
        
        // A local copy is taken so the null check and the write use the same stream.
        final OutputStream outputStream = this.stream;
        if (null == outputStream) {
            getErrorHandler().error(String.format("Attempted to write data '%s' to Null OutputStream", data), null, null);
            return;
        }
        try {
            outputStream.write(getBytes(data));
            // Flushing after each event pushes it to the file straight away instead of leaving it
            // buffered.
            outputStream.flush();
        } catch (final IOException ioe) {
            getErrorHandler().error(String.format("Error writing data '%s' to OutputStream", data), ioe, null);
        }
    }

    private byte[] getBytes(String data) {
        try {
            // Every Java platform is required to support UTF-8, so the fallback below is not
            // expected to run.
            return data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Fall back to the platform default encoding.
            return data.getBytes();
        }
    }
}
