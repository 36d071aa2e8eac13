/*
 * Starts the web application's container through TestServer against a temporary data folder, then
 * checks what the start produced. One test checks the registered license manager, the root
 * context, the repository directory, the shared message bus and the log written under the data
 * folder. The other test points the processor.conf property at a file that was never created and
 * expects the start to fail. The property is cleared after every test, so a later start reads the
 * default configuration again.
 */
package com.raldanor.server.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldanor.TestServer;
import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.sessions.HttpSessionChangeListener;
import com.raldanor.server.sessions.HttpSessionChangeMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.picocontainer.PicoContainer;

/**
 * The web application's start as web.xml declares it: NanoContainer's listener calls the composer,
 * which builds the container against the sample EF_ROOT.
 */
public class RaldaNorContainerComposerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The second test sets this property, so clearing it here keeps the nonexistent path from
        // reaching any later start in the same JVM.
        System.clearProperty("ef.processor.conf");
    }

    @Test
    public void buildsTheContainerAgainstTheSampleRoot() throws Exception {
        final File data = folder.newFolder("efdata");
        // The server is stopped in the finally block, so a failed assertion still leaves no
        // running server for the next test.
        final PicoContainer container = TestServer.start(data);
        try {
            assertEquals(DefaultLicenseManager.class, container.getComponentAdapter(LicenseManager.class).getComponentImplementation());
            assertEquals("raldanor", Utils.getRootContext());
            assertTrue(Utils.getRepositoryDir().isDirectory());

            // the session listener of web.xml publishes on the container's bus
            final MessageBus bus = (MessageBus) container.getComponentInstance(MessageBus.class);
            // The same instance comes from the container and from Utils.locate, so code that only
            // has Utils reaches the container's bus.
            assertSame(bus, Utils.locate(MessageBus.class));
            final List<HttpSessionChangeMessage> received = new CopyOnWriteArrayList<HttpSessionChangeMessage>();
            bus.registerReceiver(HttpSessionChangeMessage.class, m -> received.add((HttpSessionChangeMessage) m));
            final HttpSession session = TestServer.session("s1", null);
            new HttpSessionChangeListener().sessionDestroyed(new HttpSessionEvent(session));
            // The count is checked right after sessionDestroyed returns, so the test relies on
            // delivery having finished by then.
            assertEquals(1, received.size());
            assertEquals(HttpSessionChangeMessage.ChangeType.DESTROYED, received.get(0).getChangeType());
            assertSame(session, received.get(0).getSession());
        } finally {
            TestServer.stop();
        }
        LogFactory.release();
        // The log lies under the data folder given to start, which shows that logging follows the
        // data root.
        final String log = new String(Files.readAllBytes(new File(data, "logs/server.log").toPath()), StandardCharsets.UTF_8);
        // LicensingMethod has no import, so it resolves from this test's own package.
        assertTrue(log, log.contains("RaldaNor uses licensing method: " + LicensingMethod.LEGACY));
        assertTrue(log, log.contains("PicoContainer classes registered"));
    }

    @Test
    public void aMissingProcessorConfStopsTheStart() throws Exception {
        final File conf = new File(folder.getRoot(), "processor.conf");
        // The path is inside the temporary folder, but no file is ever written there.
        System.setProperty("ef.processor.conf", conf.getPath());
        try {
            TestServer.start(folder.newFolder("efdata"));
            fail("started without " + conf);
        } catch (final Error e) {
            assertEquals(String.format("'%s' does not exist or is not readable", conf), e.getMessage());
        } finally {
            // stop also runs after a failed start, so whatever the start had registered is
            // cleared.
            TestServer.stop();
        }
    }
}
