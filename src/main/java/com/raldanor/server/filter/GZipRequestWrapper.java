/*
 * Wraps a request whose body is gzip-compressed so that servlets read it as plain data. The first
 * call to getInputStream or getReader opens a decompressing stream over the container's stream and
 * keeps it. The header methods hide Content-Encoding so that the headers match the body. The two
 * fields let the body be read through only one of the stream or the reader, as the servlet
 * contract asks. The inner stream tracks the end of data for isFinished and hands non-blocking
 * readiness to the container's stream.
 */
package com.raldanor.server.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body arrives gzip-encoded: its stream and reader give the body unzipped, and it
 * reports no Content-Encoding header.
 */
public class GZipRequestWrapper extends HttpServletRequestWrapper {

    /**
     * The stream and the reader are each created once and returned on every later call; whichever
     * is set first bars the other.
     */
    private ServletInputStream stream;
    private BufferedReader reader;

    /**
     * @param request a request with header Content-Encoding: gzip
     */
    public GZipRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (reader != null) {
            throw new IllegalStateException("getReader() has already been called");
        }
        if (stream == null) {
            // Building it reads the gzip header from the container at once, so a body that is not
            // gzip fails here with an IOException rather than at the first read.
            stream = new GZipInputStream(super.getInputStream());
        }
        return stream;
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (stream != null) {
            throw new IllegalStateException("getInputStream() has already been called");
        }
        if (reader == null) {
            // The body's charset, ISO-8859-1 when the request names none (servlet default).
            final String encoding = getCharacterEncoding();
            reader = new BufferedReader(new InputStreamReader(new GZipInputStream(super.getInputStream()),
                    encoding == null ? StandardCharsets.ISO_8859_1.name() : encoding));
        }
        return reader;
    }

    /**
     * The length of the unzipped body is not known beforehand.
     */
    @Override
    public int getContentLength() {
        return -1;
    }

    @Override
    public long getContentLengthLong() {
        return -1;
    }

    @Override
    public String getHeader(String name) {
        // Hidden so that code examining headers sees an uncompressed body, matching what the
        // stream delivers; the match ignores case, as header names do.
        return GZipFilter.CONTENT_ENCODING.equalsIgnoreCase(name) ? null : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        return GZipFilter.CONTENT_ENCODING.equalsIgnoreCase(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        final List<String> names = Collections.list(super.getHeaderNames());
        // Removes every spelling of the name, for example both content-encoding and
        // Content-Encoding.
        names.removeIf(GZipFilter.CONTENT_ENCODING::equalsIgnoreCase);
        return Collections.enumeration(names);
    }

    /**
     * Unzips the container's stream. Readiness and read listeners are those of the container's
     * stream, which holds the zipped bytes.
     */
    private static class GZipInputStream extends ServletInputStream {

        private final ServletInputStream zipped;
        private final GZIPInputStream unzipped;
        private boolean finished;

        GZipInputStream(ServletInputStream zipped) throws IOException {
            this.zipped = zipped;
            this.unzipped = new GZIPInputStream(zipped);
        }

        @Override
        public int read() throws IOException {
            final int b = unzipped.read();
            // Updated on every read, so it turns true once the decompressor returns -1 at the end
            // of the gzip data.
            finished = b < 0;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            final int n = unzipped.read(b, off, len);
            finished = n < 0;
            return n;
        }

        @Override
        public int available() throws IOException {
            // GZIPInputStream reports 1 before its end and 0 after it, not a count of bytes.
            return unzipped.available();
        }

        @Override
        public void close() throws IOException {
            unzipped.close();
        }

        @Override
        public boolean isFinished() {
            return finished;
        }

        @Override
        public boolean isReady() {
            return zipped.isReady();
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            zipped.setReadListener(readListener);
        }
    }
}
