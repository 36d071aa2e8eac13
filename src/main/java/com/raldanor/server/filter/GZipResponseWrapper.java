/*
 * Compresses a response body on the fly. The first call to getOutputStream or getWriter opens a
 * single gzip stream over the container's stream and sets Content-Encoding at that moment. The
 * writer, when used, encodes characters into that same stream. Declared lengths are dropped
 * because they describe the uncompressed body. The caller must run finish once the servlet is
 * done, so that the deflater's remaining output and the gzip trailer are written.
 */
package com.raldanor.server.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response whose body is sent gzip-encoded. The header Content-Encoding: gzip is set when the
 * body is first written to, so a response without a body (an error sent through sendError, a
 * redirect) goes out as it is. {@link #finish()} ends the compressed body.
 */
public class GZipResponseWrapper extends HttpServletResponseWrapper {

    private GZipOutputStream stream;
    private PrintWriter writer;

    /**
     * @param response the response of a client that accepts gzip
     */
    public GZipResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Stream and writer exclude each other, as in the servlet contract; repeated calls to
        // getOutputStream return the same stream.
        if (writer != null) {
            throw new IllegalStateException("getWriter() has already been called");
        }
        return gzipStream();
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            if (stream != null) {
                throw new IllegalStateException("getOutputStream() has already been called");
            }
            // The response's character encoding is read only here, so it must be set before the
            // writer is first taken.
            writer = new PrintWriter(new OutputStreamWriter(gzipStream(), getCharacterEncoding()));
        }
        return writer;
    }

    private GZipOutputStream gzipStream() throws IOException {
        if (stream == null) {
            // Set before the container's stream is obtained, so the header comes before any
            // committed byte of the body.
            setHeader(GZipFilter.CONTENT_ENCODING, GZipFilter.GZIP);
            stream = new GZipOutputStream(super.getOutputStream());
        }
        return stream;
    }

    /**
     * The length the servlet gives is that of the unzipped body: it is not sent.
     */
    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    @Override
    public void flushBuffer() throws IOException {
        // The writer is flushed first so that the characters it buffers reach the compressor
        // before the container's buffer is flushed.
        if (writer != null) {
            writer.flush();
        }
        if (stream != null) {
            stream.flush();
        }
        super.flushBuffer();
    }

    /**
     * Writes what is left of the compressed body and its gzip trailer. Nothing is done when no
     * body was written.
     *
     * @throws IOException when the client cannot be written to
     */
    public void finish() throws IOException {
        if (writer != null) {
            // Characters still held by the writer are pushed into the compressor before the
            // trailer, so they become part of the compressed body.
            writer.flush();
        }
        if (stream != null) {
            stream.finish();
        }
    }

    /**
     * Compresses into the container's stream. Readiness and write listeners are those of the
     * container's stream.
     */
    private static class GZipOutputStream extends ServletOutputStream {

        private final ServletOutputStream out;
        private final GZIPOutputStream gzip;

        GZipOutputStream(ServletOutputStream out) throws IOException {
            this.out = out;
            this.gzip = new GZIPOutputStream(out);
        }

        @Override
        public void write(int b) throws IOException {
            gzip.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            gzip.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            gzip.flush();
        }

        @Override
        public void close() throws IOException {
            gzip.close();
        }

        void finish() throws IOException {
            // Writes the deflater's remaining data and the gzip trailer without closing the
            // container's stream; the flush then pushes them out to the client.
            gzip.finish();
            out.flush();
        }

        @Override
        public boolean isReady() {
            return out.isReady();
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            out.setWriteListener(writeListener);
        }
    }
}
