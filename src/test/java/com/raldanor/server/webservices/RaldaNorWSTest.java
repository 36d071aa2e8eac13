/*
 * Serves the web application with Jetty on a free port and drives its SOAP web service over plain
 * HTTP. The class start sets the system properties the application reads and creates an eftoken
 * token for alice from the sample plugin's properties; then it starts the server, and the tests
 * log in with that token. Each call wraps a body, built from escaped r: elements, in a SOAP
 * envelope, posts it, and parses the response or fault namespace-aware; text, texts and
 * assertFault read the result. The class stop shuts the server down and restores the properties,
 * logging and Utils state that the web application changed.
 */
package com.raldanor.server.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldanor.TestServer;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The SOAP web service over HTTP: the web application of src/main/webapp served by
 * Jetty on a free port (as jetty:run serves it), with the sample EF_ROOT, its demo plugin (service
 * //com.raldanor.demo/hello, authority eftoken) and a data directory of the test's.
 */
public class RaldaNorWSTest {

    /**
     * The namespace of the r: request elements and of the response elements that text and texts
     * look up.
     */
    private static final String NS = "urn:RaldaNorWS";
    private static final String DEMO = "/demo/com.raldanor.demo.xml";
    private static final String HELLO = "//com.raldanor.demo/hello";
    /**
     * These names pair by index with the values array in start, so the two must keep the same
     * order and length.
     */
    private static final String[] PROPERTIES = { "EF_ROOT", "EF_DATA_ROOT", "EF_ADMIN", "EF_DISABLE_EC2_CHECK",
        "ws.session.timeout", "ef.file.watcher.cache.expire.after.write" };

    @ClassRule
    public static final TemporaryFolder DATA = new TemporaryFolder();

    private static Server server;
    private static String root;
    private static String token;

    @BeforeClass
    public static void start() throws Exception {
        final String[] values = { TestServer.EF_ROOT.getPath(), DATA.getRoot().getPath(), System.getProperty("user.name"),
            "true", "1800", "0" };
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty(PROPERTIES[i], values[i]);
        }
        final Properties env = new Properties();
        // The token is made from the sample eftoken plugin's own properties, with EF_USER replaced
        // so it is issued to alice.
        try (InputStream in = new FileInputStream(new File(TestServer.EF_ROOT, "plugins/eftoken/conf/properties.conf"))) {
            env.load(in);
        }
        env.setProperty("EF_USER", "alice");
        // mkdirs returns false if the directory already exists; the result is not checked.
        new File(DATA.getRoot(), "plugins/eftoken/tokens").mkdirs();
        // The token string is read from the returned properties under Token.KEY_TOKEN and later
        // sent as the _token credential.
        token = new Token(env).createToken().getProperty(Token.KEY_TOKEN);

        // Port 0 lets the system choose a free port, which is read back from the connector only
        // after start.
        server = new Server(0);
        final WebAppContext webapp = new WebAppContext(TestServer.WEBAPP.getPath(), "/raldanor");
        // Parent-first loading makes the web application share the test's classes and statics,
        // such as Utils and Token, which is why stop resets Utils.
        webapp.setParentLoaderPriority(true);
        // A failure while deploying is rethrown by server.start instead of leaving an unavailable
        // web application behind.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/raldanor";
    }

    @AfterClass
    public static void stop() throws Exception {
        // After the server stops, the properties, logging and Utils' service locator and instance
        // are reset so later test classes in the JVM do not see this application's state.
        server.stop();
        for (final String property : PROPERTIES) {
            System.clearProperty(property);
        }
        LogFactory.release();
        Utils.setServiceLocator(null);
        Utils.loadUtils(new Utils());
    }

    @Test
    public void sessionsStartWithAValidTokenAndEndWithLogout() throws Exception {
        assertTrue(get(root + "/efws/RaldaNorWSService?wsdl", null).contains("RaldaNorWSService"));

        assertFault("InvalidCredentials", call("initSession", e("sdfURL", DEMO) + credentials("bad")));

        final Document init = call("initSession", e("sdfURL", DEMO) + credentials(token));
        final String session = text(init, "id");
        // The session id has the form of a cookie pair, so open can send it as the Cookie header
        // unchanged.
        assertTrue(session, session.startsWith("JSESSIONID="));
        assertEquals(root + "/upload", text(init, "uploadURL"));
        assertEquals("true", text(call("isAuthenticated", e("sessionID", session) + e("authorityID", "eftoken")),
            "isAuthenticatedReturn"));

        // After logout, every call with this session id is expected to fail with InvalidSession.
        call("logout", e("sessionID", session));
        assertFault("InvalidSession", call("isAuthenticated", e("sessionID", session) + e("authorityID", "eftoken")));
        assertFault("InvalidSession", call("getServices", e("sessionID", session) + e("sdfURL", DEMO)));
    }

    @Test
    public void authorityAndServicesAreDiscovered() throws Exception {
        // getAuthority is called without a session.
        final Document authority = call("getAuthority", e("sdfURL", DEMO) + e("serviceID", "hello"));
        assertEquals("eftoken", text(authority, "id"));
        // The first name element belongs to the authority; the second, at index 1, is the name of
        // its credential.
        assertEquals("_token", text(authority, "name", 1));

        final String session = initSession();
        final Document services = call("getServices", e("sessionID", session) + e("sdfURL", DEMO));
        // Only ids directly under getServicesReturn count, so ids nested deeper in a service are
        // left out.
        assertEquals(List.of(HELLO), texts(services, "id", "getServicesReturn"));
        final String raw = text(call("getRawServices", e("sessionID", session) + e("sdfURL", DEMO)), "getRawServicesReturn");
        assertTrue(raw, raw.contains("<ef:service id=\"hello\">"));
        // The raw services hold hello but not hello.about.
        assertFalse(raw, raw.contains("<ef:service id=\"hello.about\""));

        final Document service = call("getService", e("sessionID", session) + e("sdfURL", DEMO) + e("serviceID", HELLO));
        assertEquals(List.of("who"), texts(service, "id", "options"));
        assertEquals(List.of("run"), texts(service, "id", "actions"));
        assertTrue(text(service, "rawService").contains("hello.sh"));
        assertEquals("Greets the one named, and keeps the greeting in the spooler as hello.txt.", text(service, "description"));
        assertFault("InvalidServiceID",
            call("getService", e("sessionID", session) + e("sdfURL", DEMO) + e("serviceID", "//com.raldanor.demo/none")));
    }

    @Test
    public void gzipRequestsAreAnsweredAsPlainOnes() throws Exception {
        assertEquals("eftoken", text(call("getAuthority", e("sdfURL", DEMO), true), "id"));
    }

    @Test
    public void servicesRunInFlowsWhoseFilesDownload() throws Exception {
        final String session = initSession();
        // The options set who to Bob, with attachment false.
        final Document run = call("runService", e("sessionID", session) + e("sdfURL", DEMO) + e("serviceID", HELLO)
            + "<r:options><r:id>who</r:id><r:attachment>false</r:attachment><r:values>Bob</r:values></r:options>");
        final String flow = text(run, "id");
        assertEquals("Hello", text(run, "name"));
        assertTrue(text(run, "rawStatus").contains("Hello, Bob!"));
        // runServiceAction is called without the who option, and its status holds the greeting for
        // world instead.
        final Document action = call("runServiceAction", e("sessionID", session) + e("sdfURL", DEMO) + e("serviceID", HELLO)
            + e("actionID", "run"));
        final String other = text(action, "id");
        assertTrue(text(action, "rawStatus").contains("Hello, world!"));

        // Other tests share this server and user, so the list is checked with contains and not
        // compared whole.
        final List<String> flows = texts(call("getFlows", e("sessionID", session) + e("filter", "")), "id", "getFlowsReturn");
        assertTrue(flows.toString(), flows.contains(flow) && flows.contains(other));
        // A filter on uri selects exactly the one flow, since the flow id serves as its uri.
        assertEquals(List.of(flow), texts(call("getFlows", e("sessionID", session) + e("filter", "uri == \"" + flow + "\"")),
            "id", "getFlowsReturn"));

        final Document status = call("getFlowStatus", e("sessionID", session) + e("flowID", flow));
        assertEquals(String.valueOf(Flow.UNKNOWN), text(status, "getFlowStatusReturn"));
        assertTrue(text(status, "rawStatus").contains("name=\"hello.txt\""));
        assertEquals(0, call("getFlowMetadata", e("sessionID", session) + e("flowID", flow))
            .getElementsByTagNameNS(NS, "getFlowMetadataReturn").getLength());

        final Document files = call("getFlowFiles", e("sessionID", session) + e("flowID", flow));
        assertEquals("hello.txt", text(files, "name"));
        // The size is the byte count of "Hello, Bob!\n": 11 characters plus the newline, 12.
        assertEquals("12", text(files, "size"));
        assertEquals("Hello, Bob!\n", get(text(files, "url"), session));
        // With path "/" and an empty place id, the entities' url downloads the same file as
        // getFlowFiles gives.
        assertEquals("Hello, Bob!\n", get(text(call("getFlowEntities", e("sessionID", session) + e("flowID", flow)
            + e("relativePath", "/") + e("placeID", "")), "url"), session));

        final Document places = call("getFlowPlaces", e("sessionID", session) + e("flowID", flow));
        assertEquals("spooler", text(places, "id"));
        assertEquals("Spooler", text(places, "name"));
        final Document entities = call("getFlowEntities", e("sessionID", session) + e("flowID", flow)
            + e("relativePath", "") + e("placeID", "spooler"));
        assertEquals(List.of("hello.txt"), texts(entities, "name", "getFlowEntitiesReturn"));
        assertEquals("true", text(entities, "file"));
        assertEquals("Hello, Bob!\n", get(text(entities, "url"), session));

        call("destroyFlow", e("sessionID", session) + e("flowID", flow));
        // Once the flow is destroyed, its status call fails and it is gone from the list.
        assertFault("InvalidFlowID", call("getFlowStatus", e("sessionID", session) + e("flowID", flow)));
        assertFalse(texts(call("getFlows", e("sessionID", session) + e("filter", "")), "id", "getFlowsReturn").contains(flow));
    }

    @Test
    public void downloadsNeedReadRights() throws Exception {
        final String session = initSession();
        final String flow = text(call("runService", e("sessionID", session) + e("sdfURL", DEMO) + e("serviceID", HELLO)), "id");
        final String url = root + "/download?uri=" + flow + "&path=hello.txt";
        assertEquals(200, status(url, session));
        // Without the session cookie the download is refused with 403.
        assertEquals(403, status(url, null));
        // A path that climbs out of the flow gives 404, not the content of another directory.
        assertEquals(404, status(root + "/download?uri=" + flow + "&path=../../repository", session));
    }

    @Test
    public void resultsGivenAsDocumentsAreRead() throws Exception {
        // Needs no server: ResultReader is called directly on documents parsed from strings.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        final String ef = "xmlns:ef='http://www.raldanor.com/2000/RaldaNor'";
        final Document output = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<ef:output " + ef + " exit-code='2'/>")));
        final Document error = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<ef:output " + ef + "><ef:error><ef:title>Authentication Error</ef:title><ef:message>Wrong</ef:message>"
                + "</ef:error></ef:output>")));
        try {
            ResultReader.throwEFInternalExceptionIfOutputExitCodeIsNotZero(output);
            fail("exit code 2 passed");
        } catch (final RaldaNorInternalException e) {
            assertEquals("Application exit code '2' is not zero", e.getMessage());
        }
        try {
            // With an empty credentials array, the error's ef:message text becomes the
            // InvalidCredentials message.
            ResultReader.isAuthenticated(error, new Credentials[0]);
            fail("the error passed");
        } catch (final InvalidCredentials e) {
            assertEquals("Wrong", e.getMessage());
        }
    }

    private static String initSession() throws Exception {
        return text(call("initSession", e("sdfURL", DEMO) + credentials(token)), "id");
    }

    private static String credentials(final String value) {
        // The credential name _token is the one the authority reports at index 1 in
        // authorityAndServicesAreDiscovered.
        return "<r:credentials>" + e("name", "_token") + e("value", value) + "</r:credentials>";
    }

    private static String e(final String name, final String value) {
        // & is escaped before < so the & of a new &lt; is not escaped again: "a<b&c" becomes
        // "a&lt;b&amp;c", while the reverse order would give "&amp;lt;".
        return "<r:" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</r:" + name + ">";
    }

    private static Document call(final String operation, final String body) throws Exception {
        return call(operation, body, false);
    }

    /**
     * Posts the operation's request, gzip-encoded if gzip is true, and reads the response, or the
     * fault, envelope.
     */
    private static Document call(final String operation, final String body, final boolean gzip) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(root + "/efws/RaldaNorWSService").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // The SOAPAction header is the quoted string "urn:" plus the operation name.
        connection.setRequestProperty("SOAPAction", "\"urn:" + operation + "\"");
        if (gzip) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        // Closing the stream, which with gzip makes GZIPOutputStream write its trailer, happens
        // before the response code is asked for.
        try (OutputStream out = gzip ? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream()) {
            out.write(("<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/' xmlns:r='" + NS + "'><s:Body><r:"
                + operation + ">" + body + "</r:" + operation + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200, such as a fault, is read from the error stream and parsed the
        // same way, so assertFault can inspect it.
        final boolean ok = connection.getResponseCode() == 200;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the getElementsByTagNameNS lookups in text, texts
            // and assertFault.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    private static void assertFault(final String type, final Document response) {
        final NodeList details = response.getElementsByTagName("detail");
        // The one SOAP fault detail element is found by its unprefixed name; a response without it
        // fails as "no fault".
        assertEquals("no fault", 1, details.getLength());
        final Element fault = (Element) ((Element) details.item(0)).getElementsByTagNameNS(NS, "*").item(0);
        // The first NS element inside the detail must have an xsi:type ending in ":" plus the
        // type, so a type such as "InvalidSession" matches whatever prefix the type uses.
        assertTrue(fault.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type").endsWith(":" + type));
    }

    private static String text(final Document document, final String name) {
        return text(document, name, 0);
    }

    private static String text(final Document document, final String name, final int index) {
        // A fault fails here with the message "fault" rather than as a null item at the lookup
        // below.
        assertFalse("fault", document.getElementsByTagName("detail").getLength() > 0);
        return document.getElementsByTagNameNS(NS, name).item(index).getTextContent();
    }

    /** The texts of the name's elements that are children of parent's elements. */
    private static List<String> texts(final Document document, final String name, final String parent) {
        final List<String> texts = new ArrayList<String>();
        final NodeList list = document.getElementsByTagNameNS(NS, name);
        for (int i = 0; i < list.getLength(); i++) {
            // Only elements whose parent's local name equals parent are kept.
            if (parent.equals(list.item(i).getParentNode().getLocalName())) {
                texts.add(list.item(i).getTextContent());
            }
        }
        return texts;
    }

    private static String get(final String url, final String session) throws Exception {
        final HttpURLConnection connection = open(url, session);
        // get accepts only 200, so status is used where a 403 or 404 is expected.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int status(final String url, final String session) throws Exception {
        return open(url, session).getResponseCode();
    }

    /** A GET, with the web service's session as its cookie. */
    private static HttpURLConnection open(final String url, final String session) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (session != null) {
            connection.setRequestProperty("Cookie", session);
        }
        return connection;
    }
}
