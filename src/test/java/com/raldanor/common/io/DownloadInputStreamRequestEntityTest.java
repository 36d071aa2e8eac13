/*
 * Wraps an input stream in DownloadInputStreamRequestEntity, attaches it to a PUT request and
 * writes the entity out once. The body must arrive unchanged, and the write must close the stream.
 * The entity reports the given length and content type, is not chunked, and cannot be repeated.
 */
package com.raldanor.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.junit.Test;

public class DownloadInputStreamRequestEntityTest {

    @Test
    public void streamsTheContentOnceAndClosesIt() throws IOException {
        final byte[] body = "file content".getBytes(StandardCharsets.UTF_8);
        // A one-element array lets the anonymous subclass record the close call from inside its
        // method.
        final boolean[] closed = {false};
        final ByteArrayInputStream in = new ByteArrayInputStream(body) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        final BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("PUT", "/upload");
        request.setEntity(new DownloadInputStreamRequestEntity(in, body.length, "text/plain"));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getEntity().writeTo(out);

        assertArrayEquals(body, out.toByteArray());
        assertTrue(closed[0]);
        assertEquals(body.length, request.getEntity().getContentLength());
        assertEquals("text/plain", request.getEntity().getContentType().getValue());
        assertFalse(request.getEntity().isChunked());
        assertFalse(request.getEntity().isRepeatable());
    }
}
