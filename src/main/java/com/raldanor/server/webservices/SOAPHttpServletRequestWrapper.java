/*
 * Wraps an incoming servlet request so that a SOAP engine reads a normalised body. The constructor
 * picks the stream once, by content type. For multipart/related, the body is buffered up to the
 * end of the SOAP envelope and closed with the end boundary. For application/dime, only the first
 * record is read and re-emitted through a DIME generator. Any other request keeps its own stream.
 * For the first two types the original stream is read fully in the constructor. getInputStream
 * then hands out the prepared stream, unless the request carries the attribute checked by
 * calledWithinEF.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.onionnetworks.dime.DimeGenerator;
import com.onionnetworks.dime.DimeRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SOAPHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final Log LOG = LogFactory.getLog(SOAPHttpServletRequestWrapper.class);
    private static String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
    private static String APPLICATION_DIME_CONTENT_TYPE = "application/dime";

    /**
     * Set once in the constructor. For multipart and DIME requests it holds an in-memory copy that
     * was already read from the request.
     */
    private final ServletInputStream servletInputStream;
    public SOAPHttpServletRequestWrapper(HttpServletRequest req) throws IOException {
        super(req);

        // A prefix match lets parameters such as boundary follow the media type. A request
        // without a content type keeps its own stream.
        final String contentType = (getContentType() == null) ? "" : getContentType();
        if (contentType.startsWith(MULTIPART_RELATED_CONTENT_TYPE)) {
            servletInputStream = new MIMESoapInputStream(req);
        } else if (contentType.startsWith(APPLICATION_DIME_CONTENT_TYPE)) {
            servletInputStream = new DIMESoapInputStream(req);
        } else {
            try {
                servletInputStream = req.getInputStream();
            } catch (IOException ioe) {
                LOG.warn("Unable to get InputStream from HTTP request", ioe);
                throw new IOException("Unable to get InputStream from HTTP request", ioe);
            }
        }
    }

    /**
     * When the attribute is present, this delegates to the wrapped request instead of returning
     * the prepared stream.
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (calledWithinEF()) {
            return super.getInputStream();
        }
        return servletInputStream;
    }

    /**
     * Only the attribute's presence matters; its value is ignored.
     */
    private boolean calledWithinEF() {
        return getAttribute("call.within.raldanor") != null;
    }

    /**
     * Buffers the root SOAP part of a multipart body. It reads the raw stream line by line until
     * the line holding the closing envelope tag, then appends the closing boundary so the copy
     * ends as a finished multipart message. Data after the envelope is never read.
     */
    private static class MIMESoapInputStream extends ServletInputStream {

        private static String SOAP_ENVELOPE_DEFAULT_NS = "SOAP-ENV";
        private final ByteArrayInputStream bais;

        private MIMESoapInputStream(HttpServletRequest req) throws IOException {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String contentTypeLine = req.getHeader("Content-Type");
            String boundary = extractBoundary(contentTypeLine);
            String endBoundary = boundary + "--";
            // Starts from the "SOAP-ENV" prefix and switches to the first prefix declared for the
            // SOAP envelope namespace. For example, a declaration with xmlns:soap makes the loop
            // wait for "</soap:Envelope>".
            String soapEnvelopeNS = SOAP_ENVELOPE_DEFAULT_NS;
            String newEnvelopeNS = "";
            // readLine fills at most 8192 bytes per call, so a longer line arrives in several
            // chunks, and each chunk is written and scanned separately.
            byte[] templineRaw = new byte[8192];
            try {
                boolean end = false;
                String templine;
                int nbytes;
                while (!end) {
                    templine = "";
                    // readLine returns -1 at end of stream. That leaves templine empty and ends
                    // the loop through the nbytes test.
                    nbytes = req.getInputStream().readLine(templineRaw, 0, templineRaw.length);
                    if (nbytes > 0) {
                        baos.write(templineRaw, 0, nbytes);
                        templine = new String(templineRaw, 0, nbytes);
                        // Only the first declaration found is adopted; once a prefix is found,
                        // later lines are no longer scanned for one.
                        if (newEnvelopeNS.isEmpty()) {
                            newEnvelopeNS = extractEnvelopeNS(templine);
                            if (newEnvelopeNS.length() > 0) {
                                soapEnvelopeNS = newEnvelopeNS;
                            }
                        }
                    }
                    // Stops after the line containing the closing tag or at end of stream. The
                    // closing line, with its line terminator, is already in the buffer.
                    end = (templine.indexOf("</" + soapEnvelopeNS + ":Envelope>") >= 0) || (nbytes < 0);
                }
                // With boundary "--abc", this appends "--abc--" right after the envelope's last
                // line.
                baos.write(endBoundary.getBytes("utf-8"));
            } catch (IOException ioe) {
                // a body read in part is not handed on as if complete
                throw new IOException("Unable to read the multipart request", ioe);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("AxisServlet InputStream - baos\n<<<<<" + new String(baos.toByteArray()) + ">>>>>");
            }
            bais = new ByteArrayInputStream(baos.toByteArray());
        }
        @Override
        public int read() {
            return bais.read();
        }

        /**
         * Example: for the text `<SOAP-ENV:Envelope xmlns:SOAP-ENV="` before the namespace URI,
         * the last '=' is before the quote and the last ':' follows xmlns, giving "SOAP-ENV".
         * Lines without the URI give "".
         */
        private String extractEnvelopeNS(String line) {
            if (!line.contains("http://schemas.xmlsoap.org/soap/envelope/")) {
                return "";
            }
            String subStr = line.substring(0, line.indexOf("http://schemas.xmlsoap.org/soap/envelope/"));
            // the prefix lies between the last ':' and the last '=' before the namespace URI
            int idxEq = subStr.lastIndexOf('=');
            int idxCo = subStr.lastIndexOf(':');
            return subStr.substring(idxCo+1, idxEq).trim();
        }

        /**
         * Example: "multipart/related; type=text/xml; boundary=abc; start=x" gives "--abc", and
         * boundary="a b" gives "--a b". It returns null when there is no boundary parameter.
         */
        private String extractBoundary (String line) {
            int index = line.lastIndexOf("boundary=");
            if (index == -1) {
                return null;
            }
            // 9 for skipping boundary=
            String boundary = line.substring(index + 9);
            if (boundary.charAt(0) == '"') {
                // The boundary is enclosed in quotes, strip them
                index = boundary.indexOf('"', 1);
                boundary = boundary.substring(1, index);
            } else if (boundary.indexOf(';') >= 0) {
                // further parameters (type, start...) follow the boundary
                boundary = boundary.substring(0, boundary.indexOf(';')).trim();
            }

            // The real boundary is always preceeded by an extra "--"
            return "--" + boundary;
        }

    }

    /**
     * Reads only the first DIME record from the request, writes it again through a DimeGenerator
     * into memory, and serves those bytes.
     */
    static class DIMESoapInputStream extends ServletInputStream {

        private final ByteArrayInputStream bais;

        private DIMESoapInputStream(HttpServletRequest req) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DimeGenerator dimeGenerator = new DimeGenerator(baos);
            DIMERecord dimeRecord = DIMERecord.extractRecord(req.getInputStream());
            dimeGenerator.addRecord(dimeRecord, true);
            if (LOG.isDebugEnabled()) {
                LOG.debug("SOAP DIME Record: \n<<<<<" + dimeRecord + ">>>>>");
                LOG.debug("AxisServlet InputStream - baos\n[[[[[" + new String(baos.toByteArray()) + "]]]]]");
            }
            bais = new ByteArrayInputStream(baos.toByteArray());
        }
        @Override
        public int read() {
            return bais.read();
        }
    }

    /**
     * Keeps the payload stream so that, after the superclass writes the payload, the padding bytes
     * that follow it on the source can be skipped.
     */
    private static class DIMERecord extends DimeRecord {

        private final java.io.InputStream is;

        private DIMERecord(
                final InputStream is,
                    long len,
                    TypeNameFormat tnf,
                    String tn,
                    String id){
            super(is, len, tnf, tn, id);
            this.is = is;
        }

        /**
         * Rebuilds the record from an extracted one, reusing its payload stream, length, type
         * format, type and id.
         */
        private DIMERecord(DimeRecord dimeRecord) {
            this(dimeRecord.getPayload(),
                 dimeRecord.getPayloadLength(),
                 dimeRecord.getTypeNameFormat(),
                 dimeRecord.getType(),
                 dimeRecord.getId());
        }

        public static DimeRecord extract(InputStream is) throws IOException {
            return DimeRecord.extract(is);
        }

        /**
         * Used by DIMESoapInputStream to read and wrap the first record of the request.
         */
        private static DIMERecord extractRecord(InputStream is) throws IOException {
            return new DIMERecord(DimeRecord.extract(is));
        }

        /**
         * The superclass writes first; then the source is advanced past the padding, which keeps
         * the payload stream aligned on four-byte boundaries.
         */
        @Override
        protected synchronized void produce(final OutputStream os, long length, boolean begin, boolean end) throws IOException {
            super.produce(os, length, begin, end);
            if (is.skip(getPadSize(getPayloadLength())) < 0) {
                throw new IOException("Unable to skip payoad bytes");
            }
        }

        /**
         * Example: length 10 gives 10 % 4 = 2, so the pad is (4 - 2) % 4 = 2. Length 8 gives (4 -
         * 0) % 4 = 0; the outer modulo turns 4 into 0.
         */
        private static int getPadSize(long dataLength) {
            return (4 - ((int) (dataLength % 4))) % 4;
        }
    }
}
