/*
 * Integration tests of token logins. TestServer is started once on a temporary data folder, with
 * the current OS user as EF_ADMIN. A small SDF is written whose agent names eftoken as its
 * authority and whose whoami service echoes EF_USER. Tokens are made by Token from the sample
 * EF_ROOT's eftoken configuration, with EF_USER set to the wanted user. Each test runs the service
 * through RaldaNor.process with its own session id, so a login in one test cannot leak into
 * another. The checks cover the returned element (ef:output or ef:login, with or without
 * ef:error), the session's User attribute and the token's stored expiry. Separate tests cover User
 * equality, reading a process with large output, and applying an ACL.
 */
package com.raldanor.server.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldanor.TestServer;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Logins to an eftoken service through RaldaNor.process as the container joins it, with tokens
 * made by Token under the sample EF_ROOT's eftoken configuration; and the ACL of an SDF.
 */
public class TokenLoginTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String sdf;

    @BeforeClass
    public static void start() throws Exception {
        // Set before TestServer.start and cleared only after TestServer.stop, so the property is
        // present for the whole life of the server.
        System.setProperty("EF_ADMIN", System.getProperty("user.name"));
        final File data = folder.newFolder("efdata");
        TestServer.start(data);
        // Creates plugins/eftoken/tokens in the fresh data folder before any token is made. mkdirs
        // returns false when the folder already exists, so the assert also shows it was absent.
        assertTrue(new File(data, "plugins/eftoken/tokens").mkdirs());
        final File file = folder.newFile("tokens.xml");
        // The whoami script prints EF_USER followed by echo's newline, which is why results are
        // compared with the user name plus a newline.
        Files.write(file.toPath(), ("<ef:agent xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='tokens' authority='eftoken'>"
                + "<ef:spooler ttl='-1'/>"
                + "<ef:service id='whoami'><ef:action id='run' result='text/plain'>"
                + "<ef:script>echo \"$EF_USER\"</ef:script></ef:action></ef:service>"
                + "</ef:agent>").getBytes(StandardCharsets.UTF_8));
        sdf = file.getPath();
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
        System.clearProperty("EF_ADMIN");
    }

    /** The eftoken configuration of the sample EF_ROOT. */
    private static Properties conf() throws Exception {
        // Read anew on every call, so callers may change the returned copy freely.
        final Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(TestServer.EF_ROOT, "plugins/eftoken/conf/properties.conf"))) {
            conf.load(in);
        }
        return conf;
    }

    private static Token tokens(final String user) throws Exception {
        final Properties env = conf();
        // Set only on this fresh copy, so the user of one Token never carries over to another.
        env.setProperty("EF_USER", user);
        return new Token(env);
    }

    private static Element whoami(final HttpSession session, final String... parameters) {
        // Runs //tokens/whoami on the SDF with the given session and request parameters given as
        // name, value pairs. The final true is the flag that
        // authenticatingWithoutExecutingKeepsTheUser sets to false to authenticate without
        // executing.
        return (Element) Utils.locate(RaldaNor.class).process("//tokens/whoami", TestServer.request(sdf, session, parameters),
                null, true);
    }

    private static String errorOf(final Element login) {
        // Asserts that the result is a login form carrying an error whose title mentions
        // authentication, and returns the error's message for the caller to compare.
        assertEquals("ef:login", login.getTagName());
        final Element error = (Element) login.getElementsByTagName("ef:error").item(0);
        assertTrue(error.getElementsByTagName("ef:title").item(0).getTextContent().contains("Authentication"));
        return error.getElementsByTagName("ef:message").item(0).getTextContent();
    }

    @Test
    public void aTokenLogsItsUserIn() throws Exception {
        final String token = tokens("alice").createToken().getProperty(Token.KEY_TOKEN);
        final HttpSession session = TestServer.session("s1", null);
        Element output = whoami(session, "_token", token);
        assertEquals("ef:output", output.getTagName());
        assertEquals("alice\n", output.getElementsByTagName("ef:result").item(0).getTextContent());
        final User user = (User) session.getAttribute(User.USER_ID);
        // The session now holds a User that is authenticated for the eftoken authority, and this
        // is what lets the next call run without a token.
        assertTrue(user.isAuthenticated("eftoken"));
        // the session's user goes on without the token
        output = whoami(session);
        assertEquals("alice\n", output.getElementsByTagName("ef:result").item(0).getTextContent());
    }

    @Test
    public void noTokenGivesTheLoginForm() {
        final Element login = whoami(TestServer.session("s2", null));
        assertEquals("ef:login", login.getTagName());
        assertEquals(0, login.getElementsByTagName("ef:error").getLength());
        // The form's signature field is _token, the same request parameter the other tests send
        // tokens in.
        assertEquals("_token", ((Element) login.getElementsByTagName("ef:signature").item(0)).getAttribute("id"));
    }

    @Test
    public void aWrongTokenIsRefused() {
        final HttpSession session = TestServer.session("s3", null);
        // A well-formed token that was never issued must be refused, and no User may be left in
        // the session.
        assertEquals("Wrong credentials", errorOf(whoami(session, "_token", "0123456789abcdef")));
        assertNull(session.getAttribute(User.USER_ID));
    }

    @Test
    public void aTokenOfAUserWhoIsNotAllowedIsRefused() throws Exception {
        final String token = tokens("_bob").createToken().getProperty(Token.KEY_TOKEN);
        final HttpSession session = TestServer.session("s8", null);
        // A user named _bob must fail the user-name check. authenticate then reports not
        // authorized, and the full process gives the login form with Invalid user name.
        assertFalse(Utils.locate(AuthenticationManager.class)
                .authenticate("//tokens/whoami", TestServer.request(sdf, session, "_token", token), null, "eftoken")
                .isAuthorized());
        assertEquals("Invalid user name.", errorOf(whoami(session, "_token", token)));
    }

    @Test
    public void usersOfOneNameAndDomainHashAlike() {
        final User one = new User("alice", "one", "");
        final User two = new User("alice", "two", "");
        // The names match but the second constructor argument differs, so equals and hashCode must
        // ignore that argument.
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
    }

    @Test(timeout = 30000)
    public void anAuthorizationProcessIsReadWhateverItWrites() throws Exception {
        // A minimal subclass, since this test only reads a process and never needs the login.
        final AbstractAuthorizationService service = new AbstractAuthorizationService("big") {
            @Override
            protected String createDefaultLogin() {
                return "";
            }
        };
        final String id = service.getUniqueID();
        // more than a pipe holds, on either stream
        service.update(new ProcessBuilder("/bin/sh", "-c", "echo " + id + "; echo " + id + " >&2; "
                + "head -c 200000 /dev/zero | tr '\\0' o; echo; head -c 200000 /dev/zero | tr '\\0' e >&2").start());
        // update must return with both stdout and application stderr detected, however much of
        // each was written.
        assertTrue(service.isThereStdout());
        assertTrue(service.isThereApplicationStderr());
    }

    @Test
    public void anExpiredTokenIsRefused() throws Exception {
        final Token tokens = tokens("alice");
        final Properties token = tokens.createToken();
        // An expiry 1000 ms before now. The token's file is rewritten with it below, so the server
        // reads the past value.
        token.setProperty(Token.KEY_EXPIRATION, String.valueOf(System.currentTimeMillis() - 1000));
        // Utils.expand turns the configured EFTOKEN_STORAGE into a directory, and the test writes
        // the token there in a file named after the token.
        final File storage = new File(Utils.expand(conf().getProperty("EFTOKEN_STORAGE")));
        try (FileOutputStream out = new FileOutputStream(new File(storage, token.getProperty(Token.KEY_TOKEN)))) {
            token.store(out, null);
        }
        final String message = errorOf(whoami(TestServer.session("s4", null), "_token", token.getProperty(Token.KEY_TOKEN)));
        assertTrue(message, message.startsWith("Your token expired on "));
    }

    @Test
    public void aLoginMovesTheExpiryForward() throws Exception {
        final Token tokens = tokens("alice");
        assertTrue(tokens.isAutomaticUpdateEnabled());
        final String token = tokens.createToken().getProperty(Token.KEY_TOKEN);
        final long before = Long.parseLong(tokens.readToken(token).getProperty(Token.KEY_EXPIRATION));
        // The 20 ms pause puts the login at a later millisecond, so an expiry recomputed from the
        // current time must be strictly greater than the first.
        Thread.sleep(20);
        assertEquals("ef:output", whoami(TestServer.session("s5", null), "_token", token).getTagName());
        assertTrue(Long.parseLong(tokens.readToken(token).getProperty(Token.KEY_EXPIRATION)) > before);
    }

    @Test
    public void authenticatingWithoutExecutingKeepsTheUser() throws Exception {
        final String token = tokens("alice").createToken().getProperty(Token.KEY_TOKEN);
        final HttpSession session = TestServer.session("s6", null);
        // the web service's fake service: the SDF's agent names the authority
        final Element output = (Element) Utils.locate(RaldaNor.class).process("//tokens/a",
                TestServer.request(sdf, session, "_token", token), null, false);
        // Even without execution the result is ef:output, and the authenticated User is stored in
        // the session.
        assertEquals("ef:output", output.getTagName());
        assertEquals("alice", ((User) session.getAttribute(User.USER_ID)).getUsername());
    }

    @Test
    public void theAuthorityGivesItsLoginForm() {
        // Calls the authentication manager directly with no token, which gives the eftoken
        // authority's own login form as a node.
        final Element login = (Element) Utils.locate(AuthenticationManager.class)
                .authenticate("//tokens/whoami", TestServer.request(sdf, TestServer.session("s7", null)), null, "eftoken")
                .toNode();
        assertEquals("ef:login", login.getTagName());
        final Element signature = (Element) login.getElementsByTagName("ef:signature").item(0);
        assertEquals("_token", signature.getAttribute("id"));
        assertEquals(0, login.getElementsByTagName("ef:error").getLength());
    }

    @Test
    public void anACLShowsTheServiceToItsUsersOnly() throws Exception {
        final String acl = "<ef:agent xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='a'>"
                + "<ef:acl id='staff'><ef:grant user='alice'/></ef:acl>"
                + "<ef:service id='report' acl='staff'/><ef:service id='open'/></ef:agent>";
        final AuthorizationManager manager = Utils.locate(AuthorizationManager.class);
        final DocParser parser = Utils.locate(DocParser.class);
        // The ACL grants staff to one user only. For that user both services stay and the ef:acl
        // element is stripped from the result.
        Document document = manager.applyACL(parser.parse(new InputSource(new StringReader(acl))), "alice", null);
        assertEquals(2, document.getElementsByTagName("ef:service").getLength());
        assertEquals(0, document.getElementsByTagName("ef:acl").getLength());
        // Parsed afresh so the first user's result cannot influence the second. For this user the
        // staff service is removed and only open remains.
        document = manager.applyACL(parser.parse(new InputSource(new StringReader(acl))), "bob", null);
        assertEquals(1, document.getElementsByTagName("ef:service").getLength());
        assertEquals("open", ((Element) document.getElementsByTagName("ef:service").item(0)).getAttribute("id"));
    }
}
