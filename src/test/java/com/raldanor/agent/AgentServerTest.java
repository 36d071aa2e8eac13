/*
 * Before the tests, a temporary EF_ROOT with an agent directory and an all-permission policy is
 * made, a free port is picked, and AgentServer is started in a child JVM on that port. The tests
 * wait until its output reports a bound agent, and remote then points them at it over RMI. Tests
 * reach agents through DefaultAgentCreator, which keeps remote stubs and gives the local agent for
 * a null URL or null info, and through DefaultServiceExecutor. The child JVM is destroyed after
 * the class, and one test starts a second child against a registry it made itself.
 */
package com.raldanor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldanor.common.agent.Agent;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.Version;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs services through an AgentServer started in its own JVM, over RMI on a free local port.
 */
public class AgentServerTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static Process agentServer;
    private static AgentInfo remote;
    private static File efRoot;
    private static File policy;

    @BeforeClass
    public static void startAgentServer() throws Exception {
        efRoot = FOLDER.newFolder("efroot");
        new File(efRoot, "agent").mkdir();
        policy = new File(efRoot, "agent.policy");
        // The child runs with a security manager permitted, so it is given a policy that grants
        // everything.
        Files.write(policy.toPath(),
                "grant { permission java.security.AllPermission; };".getBytes(StandardCharsets.UTF_8));
        final int port = freePort();
        agentServer = start(port);
        remote = new AgentInfo("test", "test.xml", "system", "rmi://localhost:" + port);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system choose; the socket is closed before the port is used, so
            // another process could take it in between.
            return socket.getLocalPort();
        }
    }

    /** Starts an AgentServer on the port and waits until it has bound its agent. */
    private static Process start(final int port) throws Exception {
        final File out = FOLDER.newFile();
        // The child uses the same Java and class path, preferring surefire's test class path, and
        // RMI stubs name the loopback address.
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-DEF_ROOT=" + efRoot, "-Djava.security.policy=" + policy,
                "-Djava.security.manager=allow", "-Djava.rmi.server.hostname=127.0.0.1",
                "-Def.agent.port=" + port, AgentServer.class.getName())
                .redirectErrorStream(true).redirectOutput(out).start();
        final long deadline = System.currentTimeMillis() + 30000;
        String output = "";
        while (!output.contains("Bound Agent (")) {
            // The wait ends in failure after 30 seconds or as soon as the child exits; the process
            // is destroyed first so it does not outlive the test.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroy();
                fail("AgentServer did not start:\n" + output);
            }
            Thread.sleep(100);
            // Read again on every pass, so the check sees whatever the child has written so far.
            output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        }
        return process;
    }

    @AfterClass
    public static void stopAgentServer() {
        if (agentServer != null) {
            // Null when start failed before the process was assigned.
            agentServer.destroy();
        }
    }

    @Test
    public void scriptRunsOnTheRemoteAgent() throws Exception {
        final DefaultAgentCreator creator = new DefaultAgentCreator(new ServiceStrategyFactory());
        // The script writes two lines and exits with 3; both its stdout and its exit code must
        // come back from the remote side.
        final ScriptService service = new ScriptService("//test/two.lines", "echo one; echo two; exit 3");
        service.setAgentInfo(remote);

        final ScriptService done = (ScriptService) new DefaultServiceExecutor(creator).execute(service);

        assertEquals("one\ntwo\n", done.stdout());
        assertEquals(3, done.exitCode());
        // the remote stub is kept for the next call
        assertSame(creator.create(remote, false), creator.create(remote, false));
    }

    @Test
    public void anotherVersionIsRefused() throws Exception {
        final Agent agent = new DefaultAgentCreator(new ServiceStrategyFactory()).create(remote, false);
        final ScriptService service = new ScriptService("//test/echo", "echo one");
        // A version other than Version.VERSION makes the agent refuse the service with a
        // RemoteException that names both versions.
        service.setAttribute("EF_VERSION", "1.0.0");
        try {
            agent.execute(service);
            fail("executed with version 1.0.0");
        } catch (final RemoteException re) {
            assertTrue(re.getMessage(), re.getMessage().contains("Version mismatch: expected '"
                    + Version.VERSION + "' but got '1.0.0'"));
        }
    }

    @Test
    public void anAgentBindsInARegistryAlreadyOnItsPort() throws Exception {
        final int port = freePort();
        // The registry exists on the port before the agent starts, so the agent must bind into it
        // instead of creating its own.
        final Registry registry = LocateRegistry.createRegistry(port);
        final Process agent = start(port);
        try {
            final ScriptService service = new ScriptService("//test/echo", "echo bound");
            service.setAgentInfo(new AgentInfo("test", "test.xml", "system", "rmi://localhost:" + port));
            final ScriptService done = (ScriptService) new DefaultServiceExecutor(
                    new DefaultAgentCreator(new ServiceStrategyFactory())).execute(service);
            assertEquals("bound\n", done.stdout());
        } finally {
            agent.destroy();
            // Unexporting frees the port, and the finally block does so even when the call failed.
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    @Test
    public void withRmiSslAnAgentIsNotLookedUpInPlain() throws Exception {
        System.setProperty("ef.agent.ssl", "true");
        try {
            // Cleared in finally, so the later tests look up agents in plain mode.
            new DefaultAgentCreator(new ServiceStrategyFactory()).create(remote, true);
            fail("looked up without SSL");
        } catch (final ConnectIOException expected) {
            // the handshake with the plain registry failed
        } finally {
            System.clearProperty("ef.agent.ssl");
        }
    }

    @Test
    public void localAgentInfoGivesTheLocalAgent() throws Exception {
        final DefaultAgentCreator creator = new DefaultAgentCreator(new ServiceStrategyFactory());
        // An AgentInfo with a null URL gives the local agent, and create(null, false) answers that
        // same instance.
        final Agent agent = creator.create(new AgentInfo("local", "test.xml", "system", null), false);

        assertTrue(agent instanceof LocalAgentImpl);
        assertSame(agent, creator.create(null, false));
        final ScriptService done = (ScriptService) agent.execute(new ScriptService("//test/echo", "echo local"));
        assertEquals("local\n", done.stdout());
        assertEquals(0, done.exitCode());
    }

    /**
     * The timeout turns a hang, as when the error stream is not drained while the output is read,
     * into a failure.
     */
    @Test(timeout = 30000)
    public void aScriptIsReadWhateverItWritesOnItsErrorStream() throws Exception {
        final Agent agent = new DefaultAgentCreator(new ServiceStrategyFactory()).create(null, false);
        // more than a pipe holds, before the script's output
        final ScriptService done = (ScriptService) agent.execute(new ScriptService("//test/errors",
                "head -c 200000 /dev/zero | tr '\\0' e >&2; echo done"));
        assertEquals("done\n", done.stdout());
        // The error output is kept and flagged, not treated as a failure, since stdout and the
        // result still arrive.
        assertTrue(done.isThereApplicationStderr());
    }
}
