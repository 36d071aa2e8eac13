/*
 * Tests JAXPTransformer end to end, with stylesheets chosen by the xml-stylesheet processing
 * instructions of the input rather than by a stylesheet argument, which both calls pass as null.
 * Two stylesheets are written once into a class-wide temporary folder. first.xsl turns a page into
 * a doc with its title in h. second.xsl writes HTML naming the root element, the h or title text
 * and the who parameter. params builds the map the transformer reads: the parsed document and the
 * XSL parameters. The chaining test runs once with the xslt.sax property off and once with it on.
 */
package com.raldanor.common.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.FileTimestampCache;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Stylesheets found through xml-stylesheet processing instructions, as the server runs them. */
public class JAXPTransformerTest {

    /**
     * Opening tag shared by both stylesheets; each caller appends the body and the closing tag.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File dir;

    private static JAXPParser parser;

    private static JAXPTransformer transformer;

    @BeforeClass
    public static void writeStylesheets() throws Exception {
        dir = folder.getRoot();
        write("first.xsl", XSL + "<xsl:template match=\"/page\"><doc><h><xsl:value-of select=\"title\"/></h></doc>"
                + "</xsl:template></xsl:stylesheet>");
        write("second.xsl", XSL + "<xsl:output method=\"html\"/><xsl:param name=\"who\"/>"
                + "<xsl:template match=\"/\"><html><body><h1><xsl:value-of select=\"name(/*)\"/>: "
                + "<xsl:value-of select=\"//h|//title\"/>, <xsl:value-of select=\"$who\"/></h1></body></html>"
                + "</xsl:template></xsl:stylesheet>");
        parser = new JAXPParser();
        // The parser instance that builds the test documents is the same one handed to the
        // transformer, which is built once for the whole class.
        transformer = new JAXPTransformer(parser, new DefaultSourceFactory(), new DefaultStylesheetCacheFactory());
    }

    @AfterClass
    public static void stopWatchers() {
        // The chaining test sets xslt.sax as a system-wide property, so it is cleared here to keep
        // later test classes on the default path.
        System.clearProperty("xslt.sax");
        FileTimestampCache.getInstance().close();
    }

    private static void write(final String name, final String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> params(final String pis) throws Exception {
        final Document doc = parser.parse(new InputSource(new StringReader(pis + "<page><title>Hello</title></page>")));
        final Properties xslParams = new Properties();
        xslParams.setProperty("who", "world");
        final Map<String, Object> params = new HashMap<>();
        // The system id places the document beside the stylesheets, so a relative href such as
        // second.xsl resolves to the file in the temporary folder.
        params.put("transformer.doc.in", new DOMSource(doc, new File(dir, "page.xml").toURI().toString()));
        params.put("transformer.xsl.parameters", xslParams);
        return params;
    }

    @Test
    public void transformUsesTheStylesheetOfTheProcessingInstruction() throws Exception {
        final Map<String, Object> params = params("<?xml-stylesheet type=\"text/xsl\" href=\"second.xsl\"?>");
        final StringWriter out = new StringWriter();

        // With no stylesheet argument the transformer must find second.xsl through the processing
        // instruction. It must also record the html output method as content-type text/html in the
        // same map.
        transformer.transform(null, params, new StreamResult(out));

        assertTrue(out.toString(), out.toString().contains("<h1>page: Hello, world</h1>"));
        assertEquals("text/html", params.get("content-type"));
    }

    @Test
    public void multiTransformChainsTheStylesheetsInDocumentOrder() throws Exception {
        for (final String sax : new String[] {"false", "true"}) {
            System.setProperty("xslt.sax", sax);
            final StringWriter out = new StringWriter();

            // Expected trace: first.xsl turns <page><title>Hello</title></page> into
            // <doc><h>Hello</h></doc>, then second.xsl names the root doc, reads the h text and
            // adds who, giving doc: Hello, world. If only second.xsl ran, the root would read
            // page.
            transformer.multiTransform(null, params("<?xml-stylesheet type=\"text/xsl\" href=\"first.xsl\"?>"
                    + "<?xml-stylesheet type=\"text/xsl\" href=\"second.xsl\"?>"), new StreamResult(out));

            assertTrue(sax + ": " + out, out.toString().contains("<h1>doc: Hello, world</h1>"));
        }
    }
}
