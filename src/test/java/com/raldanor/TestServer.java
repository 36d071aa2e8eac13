/*
 * The server is started by setting system properties and reading web.xml's context-params into a
 * proxy ServletContext. That context keeps its attributes in the static ATTRIBUTES map.
 * NanoContainer's ServletContainerListener is then given contextInitialized, and the application
 * container it stores there is answered. Because the event and the map are static, only one server
 * runs at a time, and stop must follow a start, since it hands the same event to contextDestroyed.
 * The session and request factories build proxies that answer only the methods the tests need and
 * throw UnsupportedOperationException on any other.
 */
package com.raldanor;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.nanocontainer.nanowar.KeyConstants;
import org.nanocontainer.nanowar.ServletContainerListener;
import org.picocontainer.PicoContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the web application's container the way web.xml does (NanoContainer's listener and the
 * composer), against the sample EF_ROOT and a data directory of the test's; and makes the requests
 * and sessions the tests run services with.
 */
public final class TestServer {

    /**
     * Resolved against the working directory, so tests must run from the project root.
     */
    public static final File EF_ROOT = new File("src/main/efroot").getAbsoluteFile();
    public static final File WEBAPP = new File("src/main/webapp").getAbsoluteFile();
    public static final String SYSTEM_SDF = new File(WEBAPP, "lib/xml/com.raldanor.system.xml").getPath();

    private static final ServletContainerListener LISTENER = new ServletContainerListener();
    /**
     * The servlet context's attributes, where the listener stores the application container.
     */
    private static final Map<String, Object> ATTRIBUTES = new HashMap<String, Object>();
    /**
     * Kept so contextDestroyed gets the same context that contextInitialized was given.
     */
    private static ServletContextEvent event;

    private TestServer() {
    }

    /**
     * @param data the EF_DATA_ROOT of the run
     * @return the container
     */
    public static PicoContainer start(final File data) throws Exception {
        // Set before the listener runs, so they are in place while the container starts.
        System.setProperty("ef.file.watcher.cache.expire.after.write", "0");
        System.setProperty("EF_ROOT", EF_ROOT.getPath());
        System.setProperty("EF_DATA_ROOT", data.getPath());
        System.setProperty("EF_DISABLE_EC2_CHECK", "true");
        System.setProperty("ws.session.timeout", "1800");
        event = new ServletContextEvent(servletContext(contextParams()));
        LISTENER.contextInitialized(event);
        // Null if the listener stored no container under this key.
        return (PicoContainer) ATTRIBUTES.get(KeyConstants.APPLICATION_CONTAINER);
    }

    /**
     * Stops the container and forgets the properties start set.
     */
    public static void stop() {
        // With no earlier start, the event is null here.
        LISTENER.contextDestroyed(event);
        for (final String property : new String[] { "EF_ROOT", "EF_DATA_ROOT", "EF_DISABLE_EC2_CHECK" }) {
            System.clearProperty(property);
        }
        // Resets the static log and Utils state, so a later start in the same JVM begins without
        // the stopped container's services.
        LogFactory.release();
        Utils.setServiceLocator(null);
        Utils.loadUtils(new Utils());
        // Drops the application container and every other context attribute.
        ATTRIBUTES.clear();
    }

    /** The context-params of web.xml. */
    private static Map<String, String> contextParams() throws Exception {
        // The default factory is not namespace aware, so getElementsByTagName matches web.xml's
        // unprefixed names.
        final Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(WEBAPP, "WEB-INF/web.xml"));
        final Map<String, String> params = new HashMap<String, String>();
        final NodeList nodes = webXml.getElementsByTagName("context-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element param = (Element) nodes.item(i);
            // With a repeated param-name, the later value wins.
            params.put(text(param, "param-name"), text(param, "param-value"));
        }
        return params;
    }

    private static String text(final Element element, final String name) {
        // The first child of that name, trimmed; a context-param without it throws a
        // NullPointerException.
        return element.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    private static ServletContext servletContext(final Map<String, String> params) {
        // Only the listed methods are answered; anything else the container calls throws, which
        // makes start fail.
        return (ServletContext) Proxy.newProxyInstance(TestServer.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getInitParameterNames":
                        return Collections.enumeration(params.keySet());
                    case "getInitParameter":
                        return params.get(args[0]);
                    case "getAttribute":
                        return ATTRIBUTES.get(args[0]);
                    case "setAttribute":
                        // Map.put's returned previous value is ignored for the void setAttribute.
                        return ATTRIBUTES.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return ATTRIBUTES.remove(args[0]);
                    case "getContextPath":
                        return "/raldanor";
                    case "getRealPath":
                        // Maps onto the webapp directory, so "/WEB-INF/web.xml" gives
                        // src/main/webapp/WEB-INF/web.xml.
                        return new File(WEBAPP, (String) args[0]).getPath();
                    case "log":
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * @param id the session id
     * @param user the user stored in it, or null
     * @return a session keeping its attributes
     */
    public static HttpSession session(final String id, final User user) {
        // Each session has its own map, which holds for as long as the proxy lives.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        if (user != null) {
            // With a null user the session starts with no attributes.
            attributes.put(User.USER_ID, user);
        }
        return (HttpSession) Proxy.newProxyInstance(TestServer.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getId":
                        return id;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return attributes.remove(args[0]);
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "hashCode":
                        // Identity, so each session is a distinct key in hash-based collections.
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * @param sdf the path of the SDF the request names (its path translated)
     * @param session its session
     * @param parameters names and values, in turn
     * @return the request
     */
    public static HttpServletRequest request(final String sdf, final HttpSession session, final String... parameters) {
        final Map<String, String[]> values = new LinkedHashMap<String, String[]>();
        // Parameters come in name, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Each name keeps one value, and a repeated name keeps the
        // last. For example, ("sessionIds", "s-1\ns-2") gives {sessionIds=["s-1\ns-2"]}, in the
        // order given.
        for (int i = 0; i < parameters.length; i += 2) {
            values.put(parameters[i], new String[] { parameters[i + 1] });
        }
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(TestServer.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getPathTranslated":
                        return sdf;
                    case "getParameter":
                        // The single value stored for the name, or null if it is absent.
                        return values.containsKey(args[0]) ? values.get(args[0])[0] : null;
                    case "getParameterValues":
                        return values.get(args[0]);
                    case "getParameterMap":
                        // The live map is returned, not a copy.
                        return values;
                    case "getParameterNames":
                        return Collections.enumeration(values.keySet());
                    case "getSession":
                        return session;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        return attributes.put((String) args[0], args[1]);
                    case "removeAttribute":
                        return attributes.remove(args[0]);
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "getHeader":
                    case "getRemoteAddr":
                        // Every header and the remote address are absent.
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
