package com.raldanor.server.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldanor.common.license.DefaultLicenseManager;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.sessions.HttpSessionChangeListener;
import com.raldanor.server.sessions.HttpSessionChangeMessage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nanocontainer.nanowar.KeyConstants;
import org.nanocontainer.nanowar.ServletContainerListener;
import org.picocontainer.PicoContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The web application's start as web.xml declares it: NanoContainer's listener calls the composer,
 * which builds the container against the sample EF_ROOT.
 */
public class RaldaNorContainerComposerTest {

    private static final File WEBAPP = new File("002_raldanor/src/main/webapp").getAbsoluteFile();
    private static final String[] PROPERTIES = { "EF_ROOT", "EF_DATA_ROOT", "EF_DISABLE_EC2_CHECK", "ef.processor.conf" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final ServletContainerListener listener = new ServletContainerListener();
    private ServletContextEvent event;
    private File data;

    @Before
    public void setUp() throws Exception {
        System.setProperty("ef.file.watcher.cache.expire.after.write", "0");
        data = folder.newFolder("efdata");
        System.setProperty("EF_ROOT", new File("002_raldanor/src/main/efroot").getAbsolutePath());
        System.setProperty("EF_DATA_ROOT", data.getPath());
        System.setProperty("EF_DISABLE_EC2_CHECK", "true");
        event = new ServletContextEvent(servletContext(contextParams()));
    }

    @After
    public void tearDown() {
        for (final String property : PROPERTIES) {
            System.clearProperty(property);
        }
        LogFactory.release();
        Utils.setServiceLocator(null);
        Utils.loadUtils(new Utils());
    }

    @Test
    public void buildsTheContainerAgainstTheSampleRoot() throws Exception {
        listener.contextInitialized(event);
        try {
            final PicoContainer container = (PicoContainer) attributes.get(KeyConstants.APPLICATION_CONTAINER);
            assertEquals(DefaultLicenseManager.class, container.getComponentAdapter(LicenseManager.class).getComponentImplementation());
            assertEquals("raldanor", Utils.getRootContext());
            assertTrue(Utils.getRepositoryDir().isDirectory());

            // the session listener of web.xml publishes on the container's bus
            final MessageBus bus = (MessageBus) container.getComponentInstance(MessageBus.class);
            assertSame(bus, Utils.locate(MessageBus.class));
            final List<HttpSessionChangeMessage> received = new CopyOnWriteArrayList<HttpSessionChangeMessage>();
            bus.registerReceiver(HttpSessionChangeMessage.class, m -> received.add((HttpSessionChangeMessage) m));
            final HttpSession session = session();
            new HttpSessionChangeListener().sessionDestroyed(new HttpSessionEvent(session));
            assertEquals(1, received.size());
            assertEquals(HttpSessionChangeMessage.ChangeType.DESTROYED, received.get(0).getChangeType());
            assertSame(session, received.get(0).getSession());
        } finally {
            listener.contextDestroyed(event);
        }
        LogFactory.release();
        final String log = new String(Files.readAllBytes(new File(data, "logs/server.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("RaldaNor uses licensing method: " + LicensingMethod.LEGACY));
        assertTrue(log, log.contains("PicoContainer classes registered"));
    }

    @Test
    public void aMissingProcessorConfStopsTheStart() {
        final File conf = new File(folder.getRoot(), "processor.conf");
        System.setProperty("ef.processor.conf", conf.getPath());
        try {
            listener.contextInitialized(event);
            fail("started without " + conf);
        } catch (final Error e) {
            assertEquals(String.format("'%s' does not exist or is not readable", conf), e.getMessage());
        }
    }

    /** The context-params of web.xml. */
    private static Map<String, String> contextParams() throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        final Document webXml = factory.newDocumentBuilder().parse(new File(WEBAPP, "WEB-INF/web.xml"));
        final Map<String, String> params = new HashMap<String, String>();
        final NodeList nodes = webXml.getElementsByTagName("context-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element param = (Element) nodes.item(i);
            params.put(text(param, "param-name"), text(param, "param-value"));
        }
        return params;
    }

    private static String text(final Element element, final String name) {
        return element.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private ServletContext servletContext(final Map<String, String> params) {
        return (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInitParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getInitParameter":
                        return params.get(args[0]);
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return attributes.remove(args[0]);
                    case "getContextPath":
                        return "/raldanor";
                    case "getRealPath":
                        return new File(WEBAPP, (String) args[0]).getPath();
                    case "log":
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static HttpSession session() {
        return (HttpSession) Proxy.newProxyInstance(RaldaNorContainerComposerTest.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    if ("getId".equals(method.getName())) {
                        return "s1";
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
