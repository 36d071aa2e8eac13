/*
 * Wraps a caller-supplied InputStream as a one-shot, non-chunked Apache HttpClient entity with a
 * declared length and an optional content type. writeTo copies the whole stream through a buffer
 * into the target, logs the byte count at debug level, and then closes the source, so the entity
 * can be written only once, as isRepeatable reports.
 */
package com.raldanor.common.io;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.timing.Traced;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.entity.AbstractHttpEntity;

public class DownloadInputStreamRequestEntity extends AbstractHttpEntity {

    private final InputStream content;
    private final long contentLength;

    public DownloadInputStreamRequestEntity(InputStream content, long contentLength) {
        // The content type is left null here, so no content type is set for this entity.
        this(content, contentLength, null);
    }

    public DownloadInputStreamRequestEntity(InputStream content, long contentLength, String contentType) {

        if (content == null) {
            throw new IllegalArgumentException("Content InputStream is NULL");
        }

        this.content = content;
        this.contentLength = contentLength;

        // Not chunked, so the request relies on the contentLength passed in by the caller.
        setChunked(false);
        setContentType(contentType);

    }

    Log getLog() {
        return LogFactory.getLog(this.getClass());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Header getContentType() {
        return contentType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Traced
    public void writeTo(final OutputStream outStream) throws IOException {

        if (outStream == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }

        final BufferedOutputStream bufout = new BufferedOutputStream(outStream);
        try {
            try {
                // copyLarge counts in a long, so streams over 2 GB report a correct total.
                final long total = org.apache.commons.io.IOUtils.copyLarge(getContent(), bufout);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("total bytes sent (" + total + ")");
                }
            } finally {
                // The source is closed even if copying fails, and any error from closing is
                // swallowed.
                org.apache.commons.io.IOUtils.closeQuietly(getContent());
            }
        } finally {
            // The outer finally flushes bytes still held in the buffer to outStream, but outStream
            // itself is left open for the caller.
            bufout.flush();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLength() {
        return contentLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getContent() {
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStreaming() {
        // Streaming because the content comes from a live stream that is consumed as it is
        // written.
        return true;
    }

}
