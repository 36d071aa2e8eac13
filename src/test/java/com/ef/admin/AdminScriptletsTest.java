/*
 * Each test opens sessions as proxy objects that report their creation and invalidation to one
 * shared listener. It then runs admin services through run(), which sets up the thread's context
 * before calling process. Finally it reads the ef:result element of the answer. The test server is
 * started once for the class, and its admin SDF path is used as the translated path of every
 * request. After every test, closeSessions invalidates the opened ids through the session manager,
 * clears the thread context and removes the call-depth property, so no test sees another's state.
 */
package com.ef.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldanor.TestServer;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.sessions.HttpSessionChangeListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The admin plugin's scriptlet services run through RaldaNor.process as the web service runs
 * them (request and plugin in the thread's context), with sessions the container's session
 * listener reports.
 */
public class AdminScriptletsTest {

    /**
     * As a class rule the folder already exists when start runs and is deleted after stop.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String ADMIN = "//com.raldanor.admin/";
    /**
     * Static because the container has one listener for all sessions; list.user.sessions is
     * expected to answer exactly the sessions it was told of.
     */
    private static final HttpSessionChangeListener LISTENER = new HttpSessionChangeListener();

    /**
     * The admin plugin's SDF, which every request gives as its translated path.
     */
    private static String sdf;
    private static RaldaNor raldaNor;

    /**
     * Kept per test so closeSessions can invalidate them even when an assertion failed partway.
     */
    private final List<String> opened = new ArrayList<String>();
    /**
     * Filled only by the proxy's invalidate, so it shows which sessions the service itself
     * invalidated.
     */
    private final Set<String> invalidated = new HashSet<String>();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start(folder.newFolder("efdata"));
        sdf = new File(TestServer.EF_ROOT, "plugins/admin/WEBAPP/com.raldanor.admin.xml").getPath();
        raldaNor = Utils.locate(RaldaNor.class);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    @After
    public void closeSessions() {
        // aFailedCallAnswersAnError sets this to 0; left set, every later service-to-service call
        // would be refused.
        System.clearProperty("ef.max.call.depth");
        for (final String id : opened) {
            Utils.locate(RaldaNorSessionManager.class).invalidateSession(id);
        }
        // Without this the request that run put in the thread's context would stay there for the
        // next test.
        ContextUtils.clear();
    }

    /**
     * A session of a user logged in with a token, opened as the container opens one: its
     * invalidation is reported to the listener too.
     */
    private HttpSession open(final String id, final String name) {
        final User user = new User(name);
        user.bind("eftoken");
        // This session keeps the id and attributes; the proxy below adds times and invalidation on
        // top of it.
        final HttpSession attributes = TestServer.session(id, user);
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getCreationTime":
                    case "getLastAccessedTime":
                        // A fixed time makes the creation-time attribute checkable;
                        // listsTheOpenSessions expects "1000".
                        return 1000L;
                    case "invalidate":
                        invalidated.add(id);
                        // The event carries the proxy itself, the same object sessionCreated was
                        // given, so the listener can match the two.
                        LISTENER.sessionDestroyed(new HttpSessionEvent((HttpSession) proxy));
                        return null;
                    case "hashCode":
                        // Identity equality, so that created and destroyed events compare as the
                        // same session; forwarded to the inner proxy, equals would compare that
                        // proxy with this one and always answer false.
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        // Everything else, such as getId and the attribute methods, goes to the
                        // session TestServer made, which throws on any method it does not know.
                        return method.invoke(attributes, args);
                    }
                });
        // Reported as the container reports a new session, before any service can look for it.
        LISTENER.sessionCreated(new HttpSessionEvent(session));
        opened.add(id);
        return session;
    }

    /** Runs an admin service as the web service does. */
    private static Element run(final HttpSession session, final String service, final String... parameters) {
        final HttpServletRequest request = TestServer.request(sdf, session, parameters);
        // The request must be in the context and the plugin path set before process runs, as the
        // web service does it.
        ContextUtils.getContext().setRequest(request);
        FilterUtils.setPluginPath(request);
        // For example, the service "list.user.sessions" becomes the URI
        // "//com.raldanor.admin/list.user.sessions".
        return (Element) raldaNor.process(ADMIN + service, request, null, true);
    }

    private static Element result(final Element output) {
        assertEquals("ef:output", output.getTagName());
        // The first ef:result, or null when the answer has none, which fails the caller's next
        // step.
        return (Element) output.getElementsByTagName("ef:result").item(0);
    }

    @Test
    public void listsTheOpenSessions() {
        final HttpSession alice = open("s-alice", "alice");
        open("s-bob", "bob");
        // Run in alice's session, but it lists every session the listener knows, in the order they
        // were opened.
        final NodeList sessions = result(run(alice, "list.user.sessions")).getElementsByTagName("ef:user-session");
        assertEquals(2, sessions.getLength());
        assertEquals("s-alice", ((Element) sessions.item(0)).getAttribute("id"));
        assertEquals("alice", ((Element) sessions.item(0)).getAttribute("user"));
        assertEquals("bob", ((Element) sessions.item(1)).getAttribute("user"));
        assertEquals("1000", ((Element) sessions.item(1)).getAttribute("creation-time"));
    }

    @Test
    public void invalidatesTheSessionsNamed() {
        final HttpSession admin = open("s-admin", "admin");
        open("s-1", "alice");
        open("s-2", "bob");
        // The ids are split over CRLF, LF and an empty line; both must reach invalidate, so the
        // blank entries and carriage returns have to be skipped.
        final Element result = result(run(admin, "invalidate.user.sessions", "sessionIds", "s-1\r\n\ns-2\n"));
        assertEquals(1, result.getElementsByTagName("ef:success").getLength());
        assertEquals(new HashSet<String>(Arrays.asList("s-1", "s-2")), invalidated);
        // s-1 and s-2 are gone because their invalidation was reported to the listener.
        final NodeList left = result(run(admin, "list.user.sessions")).getElementsByTagName("ef:user-session");
        assertEquals(1, left.getLength());
        assertEquals("s-admin", ((Element) left.item(0)).getAttribute("id"));
    }

    @Test
    public void runSelfChecksAnswersTheChecksOutput() {
        final Element result = result(run(open("s-checks", "admin"), "run.self.checks"));
        final Element checks = (Element) result.getElementsByTagName("ef:output").item(0);
        // run.self.checks answers, inside its own result, the ef:output of the hidden checks
        // service it called.
        assertEquals("//com.raldanor.admin/checks.hidden", checks.getAttribute("uri"));
        assertEquals("submit", checks.getAttribute("action"));
        assertEquals("0", checks.getAttribute("exit-code"));
        final NodeList lines = checks.getElementsByTagName("ef:check");
        // The third of the three check lines is expected to pass.
        assertEquals(3, lines.getLength());
        assertEquals("ok", ((Element) lines.item(2)).getAttribute("result"));
    }

    @Test
    public void runSelfChecksTextAnswersTheChecksText() {
        // The runText action answers the same checks as plain text instead of elements.
        final String text = result(run(open("s-text", "admin"), "run.self.checks", "_actionid", "runText"))
                .getTextContent();
        assertTrue(text, text.startsWith("EF_ROOT is a directory: ok\n"));
        assertTrue(text, text.contains("EF_DATA_ROOT is a writable directory: ok\n"));
        // The text must hold no markup.
        assertFalse(text, text.contains("<"));
    }

    @Test
    public void aFailedCallAnswersAnError() {
        // no call from service to service allowed
        System.setProperty("ef.max.call.depth", "0");
        final HttpSession session = open("s-fail", "admin");
        // With depth 0, the call from run.self.checks to checks.hidden is refused, and the answer
        // carries an ef:error instead of throwing.
        final Element result = result(run(session, "run.self.checks"));
        assertEquals(0, result.getElementsByTagName("ef:check").getLength());
        final Element error = (Element) result.getElementsByTagName("ef:error").item(0);
        assertTrue(error.getTextContent(), error.getTextContent().contains("call refused"));
        // The text action answers only a fixed message naming the service that failed.
        assertEquals("Error executing service (//com.raldanor.admin/checks.hidden)",
                result(run(session, "run.self.checks", "_actionid", "runText")).getTextContent().trim());
    }
}
