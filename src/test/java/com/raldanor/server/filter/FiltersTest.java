/*
 * Each test starts a fresh embedded Jetty on a free loopback port, with one filter mapped to every
 * path under /raldanor and the Echo servlet behind it. The test talks to it through an HTTP/1.1
 * client whose cookie manager keeps one session across a test's requests. Before each test the
 * logger manager is replaced by one built from an in-memory logkit configuration that writes to a
 * file in the temporary folder, and tests read that file to check what was logged. After each test
 * the server is stopped, logging is released and the CSRF properties are cleared. Echo's paths
 * cause the side effects the filters react to.
 */
package com.raldanor.server.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.raldanor.agent.AgentCreator;
import com.raldanor.agent.DefaultAgentCreator;
import com.raldanor.common.User;
import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.log.RaldaNorTargetFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.timing.TimingFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.owasp.csrfguard.CsrfGuardHttpSessionListener;
import org.owasp.csrfguard.CsrfGuardServletContextListener;

/**
 * Each filter in an embedded Jetty, at context /raldanor as web.xml sets it up, in front of a
 * servlet that logs and echoes what it gets. The logs go to a file through the product's logkit
 * set-up, with the user and the request id in each line.
 */
public class FiltersTest {

    /**
     * Every system property the tests may set; stop clears all of them so one test's settings
     * never reach another.
     */
    private static final String[] PROPERTIES = {"ef.filter.csrf.targetOrigins", "ef.filter.csrf.tokenCheck"};
    private static final String EVIL = "http://evil.example.com";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The cookie handler carries the session cookie between requests, which the login, web-service
     * and token tests rely on.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager()).build();
    private Server server;
    private String origin;
    private File logFile;

    @Before
    public void logToFile() throws Exception {
        logFile = new File(folder.getRoot(), "server.log");
        // Each line is user, request id, category and message, for example a user name, 12, the
        // category, then serving /page. The find patterns parse that shape. INFO is the root
        // level, and profiling is raised to DEBUG so timing lines are kept.
        final String xconf = "<logkit><factories><factory type='file' class='" + RaldaNorTargetFactory.class.getName()
                + "'/></factories><targets><file id='t'><filename>" + logFile + "</filename>"
                + "<format type='raldanor'>%{user} %{tid} %{category}: %{message}\n%{throwable}</format></file></targets>"
                + "<categories><category name='' log-level='INFO'><log-target id-ref='t'/></category>"
                + "<category name='profiling' log-level='DEBUG'><log-target id-ref='t'/></category></categories></logkit>";
        // The Source never reports a change, so the configuration is read once for the test.
        LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(new Source() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(xconf.getBytes(UTF_8));
            }

            public boolean wasModified() {
                return false;
            }
        }, "raldanor", folder.getRoot().getPath()));
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        LogFactory.release();
        for (final String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    @Test
    public void gzipFilterZipsResponsesAndUnzipsRequestBodies() throws Exception {
        start(new GZipFilter());

        // A client that accepts gzip on an ordinary path gets a zipped body that unzips to the
        // echo. The trailing space is the empty request body.
        final HttpResponse<byte[]> zipped = send("GET", "/page", null, "Accept-Encoding", "gzip");
        assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
        assertEquals("GET /page ", gunzip(zipped.body()));

        // A gzip-compressed request body sent with Content-Encoding gzip must reach the servlet
        // already unzipped.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
            gzip.write("a zipped body".getBytes(UTF_8));
        }
        assertEquals("POST /page a zipped body", text(send("POST", "/page", body.toByteArray(), "Content-Encoding", "gzip")));

        // These two paths must be answered uncompressed even though the client accepts gzip.
        for (final String path : new String[] {"/efws/RaldaNorWSService", "/download"}) {
            final HttpResponse<byte[]> plain = send("GET", path, null, "Accept-Encoding", "gzip");
            assertFalse(path, plain.headers().firstValue("Content-Encoding").isPresent());
            assertEquals("GET " + path + " ", text(plain));
        }
    }

    @Test
    public void csrfFilterRefusesPostsFromOtherOrigins() throws Exception {
        // The only extra origin allowed besides the server's own.
        System.setProperty("ef.filter.csrf.targetOrigins", "https://portal.example.com");
        start(new CsrfFilter());

        // A foreign origin gets 403, while the server's own origin and the configured one pass.
        assertEquals(403, send("POST", "/page", "x".getBytes(UTF_8), "Origin", EVIL).statusCode());
        assertEquals(200, send("POST", "/page", "x".getBytes(UTF_8), "Origin", origin).statusCode());
        assertEquals(200, send("POST", "/page", "x".getBytes(UTF_8), "Origin", "https://portal.example.com").statusCode());
        // the web service's path; then any path in the web-service session it opened
        assertEquals(200, send("POST", "/efws/RaldaNorWSService", "x".getBytes(UTF_8), "Origin", EVIL).statusCode());
        assertEquals(200, send("POST", "/page", "x".getBytes(UTF_8), "Origin", EVIL).statusCode());
    }

    @Test
    public void csrfTokenFilterRefusesPostsWithoutTheTokenWhenOn() throws Exception {
        System.setProperty("ef.filter.csrf.tokenCheck", "true");
        start(new CsrfTokenFilter());

        // Without the token the post is refused, and the filter's refusal must appear in the log
        // file under its category.
        assertEquals(403, send("POST", "/page", "x".getBytes(UTF_8)).statusCode());
        assertTrue(log(), log().contains(" CsrfTokenFilter: potential cross-site request forgery (CSRF) attack thwarted"));
        // /rest is not guarded: there the servlet hands out the session's token
        final String token = text(send("GET", "/rest/token", null));
        // The token goes in the OWASP_CSRFGUARD query parameter and is URL-encoded so that
        // reserved characters survive the query string.
        assertEquals(200, send("POST", "/page?OWASP_CSRFGUARD=" + URLEncoder.encode(token, "UTF-8"), "x".getBytes(UTF_8)).statusCode());

        // A new server and filter are started after the property changes. With tokenCheck false
        // the same tokenless post then passes.
        server.stop();
        System.setProperty("ef.filter.csrf.tokenCheck", "false");
        start(new CsrfTokenFilter());
        assertEquals(200, send("POST", "/page", "x".getBytes(UTF_8)).statusCode());
    }

    @Test
    public void loggingFilterPutsTheUserAndARequestIdInTheLogLines() throws Exception {
        start(new LoggingFilter());

        send("GET", "/login", null);
        send("GET", "/page", null);

        // \S+ allows whatever user is logged before the login. The page request carries the
        // session cookie, so it must log the user that /login stored, and the captured request ids
        // must differ.
        final Matcher login = find("^\\S+ (\\d+) \\S+: serving /login$");
        final Matcher page = find("^bob (\\d+) \\S+: serving /page$");
        assertNotEquals(login.group(1), page.group(1));
    }

    @Test
    public void timingFilterWritesOneTimingLinePerRequest() throws Exception {
        start(new TimingFilter());

        assertEquals(200, send("GET", "/timed", null).statusCode());
        assertEquals(200, send("GET", "/page", null).statusCode());

        // Only lines holding <timing> count, so other output such as Echo's serving lines cannot
        // change the expected two.
        final List<String> timings = lines().stream().filter(l -> l.contains("<timing>")).collect(Collectors.toList());
        assertEquals(log(), 2, timings.size());
        assertTrue(timings.get(0), timings.get(0).contains("<uri>/raldanor/timed</uri>"));
        // the @Traced sample of the local agent that ran the service
        assertTrue(timings.get(0), timings.get(0).contains("<samples><sample><tag>executing //test/profiled</tag>"));
        assertTrue(timings.get(1), timings.get(1).contains("<uri>/raldanor/page</uri>"));
    }

    private void start(final Filter filter) throws Exception {
        // Port 0 lets the OS choose a free port, and origin is then built from the connector's
        // actual port.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // Sessions are on because the CSRF listeners, the login and the web-service mark all keep
        // state in the HTTP session.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/raldanor");
        // deployed exploded: the path based filters read WEB-INF/web.xml from it
        context.setResourceBase(new File("src/main/webapp").getAbsolutePath());
        // CSRFGuard's listeners set it up with the context and give each new session its token,
        // which /rest/token reads back.
        context.addEventListener(new CsrfGuardServletContextListener());
        context.addEventListener(new CsrfGuardHttpSessionListener());
        // Only REQUEST dispatches are filtered, so the filter sees client requests and not
        // forwards or includes.
        context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        final ServletHolder echo = new ServletHolder(new Echo());
        // One Echo instance serves the default mapping and the three prefixes the filters treat
        // specially.
        for (final String mapping : new String[] {"/", "/efws/*", "/download", "/rest/*"}) {
            context.addServlet(echo, mapping);
        }
        server.setHandler(context);
        server.start();
        origin = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private HttpResponse<byte[]> send(final String method, final String path, final byte[] body, final String... headers)
            throws Exception {
        // Every path is placed under /raldanor. A null body becomes an empty publisher, so GET and
        // POST share one builder.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(origin + "/raldanor" + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // headers() rejects an empty list, so it is called only when name and value pairs were
        // given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(final HttpResponse<byte[]> response) {
        return new String(response.body(), UTF_8);
    }

    private static String gunzip(final byte[] zipped) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private List<String> lines() throws IOException {
        return Files.readAllLines(logFile.toPath(), UTF_8);
    }

    private String log() throws IOException {
        return String.join("\n", lines());
    }

    /**
     * Returns the matcher of the first matching line so its groups can be read, and fails with the
     * whole log when no line matches.
     */
    private Matcher find(final String regex) throws IOException {
        final Pattern pattern = Pattern.compile(regex);
        for (final String line : lines()) {
            final Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                return matcher;
            }
        }
        throw new AssertionError("no line matches " + regex + " in\n" + log());
    }

    /** Logs and echoes the request: method, path and body. */
    static class Echo extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            // Joins the servlet path and the path info so that /efws/RaldaNorWSService and
            // /rest/token are seen whole, whatever mapping matched.
            final String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
            LogFactory.getLog(Echo.class).info("serving " + path);
            response.setContentType("text/plain;charset=UTF-8");
            if (path.equals("/login")) {
                request.getSession().setAttribute(User.USER_ID, new User("bob"));
            } else if (path.startsWith("/efws")) {
                request.getSession().setAttribute("ws.session", Boolean.TRUE);
            } else if (path.equals("/rest/token")) {
                // Returns before the echo, so the body is only the session's token.
                response.getWriter().print(request.getSession().getAttribute("OWASP_CSRFGUARD_KEY"));
                return;
            } else if (path.equals("/timed")) {
                runService();
            }
            // The echo is method, path and body separated by single spaces, so a GET of /page
            // gives GET /page with a trailing space.
            final String body = request.getReader().lines().collect(Collectors.joining("\n"));
            response.getWriter().print(request.getMethod() + " " + path + " " + body);
        }

        /**
         * Runs a service on the local agent; the service that comes back carries no timing
         * statistics.
         */
        private void runService() throws IOException {
            try {
                // A local agent created without agent info; the wrapper below runs every service
                // on it.
                final Agent local = new DefaultAgentCreator(new ServiceStrategyFactory()).create(null, false);
                new DefaultServiceExecutor(new AgentCreator() {
                    public Agent create(final AgentInfo agentInfo, final boolean refresh) {
                        // This lambda is the Agent: it runs the service on the local agent, drops
                        // that result and returns a fresh Profiled.
                        return service -> {
                            local.execute(service);
                            return new Profiled();
                        };
                    }

                    public Agent create() {
                        return null;
                    }

                    public void clear() {
                    }
                }).execute(new Profiled());
            } catch (final Exception e) {
                // Wrapped so that service() can pass the failure on under its IOException
                // signature.
                throw new IOException(e);
            }
        }
    }

    /** A service running a script that does nothing. */
    static class Profiled extends BaseService {

        private static final long serialVersionUID = 1L;

        Profiled() {
            // This URI is the tag the timing test expects, and COMMAND true runs a command that
            // exits at once.
            setURI("//test/profiled");
            setEnv("COMMAND", "true");
        }
    }
}
