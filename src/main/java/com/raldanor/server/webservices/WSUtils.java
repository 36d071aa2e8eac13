/*
 * Stateless static helpers for the web-service layer. sdfURL2ServiceURI and
 * wsServiceId2sdfServiceId convert between an SDF path with a local id and the "//name/id" form.
 * retrievePathSDF maps an SDF URL to a file path, which isUnderSdfRoot confines to plugin WEBAPP
 * directories and the web root. The XML helpers turn DOM into text and the logging helpers mask
 * client values. The converters read ef:spooler, ef:flow, ef:file and fm:item attributes into Flow
 * and FlowEntity objects, building download URLs that decode client-visible paths and re-encode
 * them in UTF-8.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers of the web-service layer: SDF URLs and service ids, XML to text, logging of
 * client data, and the conversion of service output elements to flows and flow entities.
 */
final class WSUtils {

    /**
     * This suffix is stripped from SDF file names when building service URIs, and a real SDF file
     * name must end with it.
     */
    private static final String SDF_EXTENSION = ".xml";
    private static final String PLUGINS = "plugins";
    private static final String PLUGIN_WEBAPP = "WEBAPP";
    /**
     * Every credential and option value is replaced by this mask in logs, which show names and
     * counts but never the data.
     */
    private static final String MASK = "********";

    private WSUtils() {
    }

    /**
     * @return the provider of the servlet request and response of the current call
     */
    static HttpServletRequestResponseProvider getRequestResponseProvider() {
        return HttpServletRequestResponseProviderFactory.sharedInstance().getRequestResponseProvider();
    }

    /**
     * Builds the URI of a service of an SDF: "//" followed by the SDF file name without ".xml", a
     * "/" and the id. An id that already is a URI (it starts with "//") is returned unchanged.
     * Example: ("/demo/com.raldanor.demo.xml", "run") gives "//com.raldanor.demo/run".
     *
     * @param sdfURL
     *            the SDF URL or path
     * @param serviceID
     *            the service id, may be empty
     * @return the service URI
     */
    static String sdfURL2ServiceURI(final String sdfURL, final String serviceID) {
        // A null id counts as empty, giving a URI that ends in "/".
        final String id = serviceID == null ? "" : serviceID;
        if (id.startsWith("//")) {
            return id;
        }
        String name = sdfURL == null ? "" : sdfURL.trim();
        // Both '/' and '\\' count as separators, so a Windows path works too. With neither
        // present, the max is -1 and the +1 makes it 0, keeping the whole name; e.g.
        // "C:\\sdf\\demo.xml" gives "demo.xml".
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // Only a trailing ".xml" in exactly that case is removed; "demo.XML" keeps its suffix.
        if (name.endsWith(SDF_EXTENSION)) {
            name = name.substring(0, name.length() - SDF_EXTENSION.length());
        }
        return "//" + name + "/" + id;
    }

    /**
     * Turns the id of a web-service Service ("//agent/id") into the id of the service in its SDF
     * ("id"). Any other id is returned unchanged.
     */
    static String wsServiceId2sdfServiceId(final String serviceID) {
        if (serviceID != null && serviceID.startsWith("//")) {
            // The search starts at index 2, past the leading "//". So "//agent/run" finds the
            // slash at 7 and returns "run", and "//a/b/c" returns "b/c". "//agent" with no second
            // slash comes back whole.
            final int slash = serviceID.indexOf('/', 2);
            if (slash >= 0) {
                return serviceID.substring(slash + 1);
            }
        }
        return serviceID;
    }

    /**
     * Resolves an SDF URL to the path of its file. "/PLUGIN/rest" resolves under
     * ${EF_ROOT}/plugins/PLUGIN/WEBAPP when that plugin exists; any other URL resolves under the
     * web application's root. The absolute path of an SDF file under one of these roots is
     * accepted as it is.
     *
     * @param request
     *            the request of the call, which knows the web application
     * @param sdfURL
     *            the SDF URL or path
     * @return the path of the SDF file, or null when the URL is void, leads outside these roots or
     *         names no file
     */
    static String retrievePathSDF(final HttpServletRequest request, final String sdfURL) {
        if (Utils.isVoid(sdfURL)) {
            return null;
        }
        final String url = sdfURL.trim();
        final ServletContext context = request.getServletContext();
        // When the container gives no real path, only plugin paths and absolute file paths can
        // resolve.
        final String webRoot = context == null ? null : context.getRealPath("/");
        final File plugins = new File(Utils.getEfRoot(), PLUGINS);

        String path = null;
        final File file = new File(url);
        // An absolute URL naming an existing file skips the mapping, but it still has to pass the
        // root check below.
        if (file.isAbsolute() && file.isFile()) {
            path = file.getPath();
        } else {
            // One leading slash is removed, and the first segment names a candidate plugin.
            // Example: "/myplug/sdf/run.xml" gives "myplug/sdf/run.xml" with its slash at 6, so if
            // plugins/myplug/WEBAPP exists, the path is plugins/myplug/WEBAPP/sdf/run.xml.
            final String relative = url.startsWith("/") ? url.substring(1) : url;
            final int slash = relative.indexOf('/');
            // slash > 0 excludes URLs with no second segment, such as "run.xml", and URLs with an
            // empty first segment, such as "//x"; those go to the web root.
            final File pluginWebapp = slash > 0
                    ? new File(new File(plugins, relative.substring(0, slash)), PLUGIN_WEBAPP) : null;
            if (pluginWebapp != null && pluginWebapp.isDirectory()) {
                path = new File(pluginWebapp, relative.substring(slash + 1)).getPath();
            } else if (webRoot != null) {
                path = new File(webRoot, relative).getPath();
            }
        }

        // Every resolved path, absolute ones included, must pass the root check and name an
        // existing file. Any failure is logged with the URL as given and returns null.
        if (path == null || !isUnderSdfRoot(path, plugins, webRoot) || !new File(path).isFile()) {
            getLog().warn("SDF URL (" + sdfURL + ") names no SDF file");
            return null;
        }
        return path;
    }

    /**
     * True when the normalized path lies in a plugin's WEBAPP directory or in the web application.
     */
    private static boolean isUnderSdfRoot(final String path, final File plugins, final String webRoot) {
        try {
            // normalize collapses "." and ".." segments before the prefix test, so a path is
            // judged by where it points rather than how it is written.
            final Path normalized = Paths.get(path).toAbsolutePath().normalize();
            final Path pluginsRoot = plugins.toPath().toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so a sibling directory such as
            // "plugins2" does not count as inside "plugins".
            if (normalized.startsWith(pluginsRoot)) {
                final Path inPlugins = pluginsRoot.relativize(normalized);
                // Relative to the plugins root, name 0 is the plugin and name 1 must be WEBAPP,
                // with at least one more name after it. E.g. "p/WEBAPP/a.xml" has three names and
                // passes, while "p/WEBAPP" itself has two and is refused.
                return inPlugins.getNameCount() > 2 && PLUGIN_WEBAPP.equals(inPlugins.getName(1).toString());
            }
            // A path under plugins that fails the WEBAPP test has already returned false above, so
            // it is never accepted through the web root, even if the plugins directory lies inside
            // it.
            return webRoot != null && normalized.startsWith(Paths.get(webRoot).toAbsolutePath().normalize());
        } catch (final InvalidPathException ipe) {
            // A path string the file system cannot represent counts as outside both roots.
            return false;
        }
    }

    /**
     * @return true when the path names a regular file whose real name ends with ".xml"
     * @throws IOException
     *             if the real path of the file cannot be read
     */
    static boolean isValidSdfPath(final Path path) throws IOException {
        // isRegularFile follows links. toRealPath then resolves them, so the suffix test applies
        // to the target's own name: a link "a.xml" to "b.txt" is refused.
        if (!Files.isRegularFile(path)) {
            return false;
        }
        // toRealPath throws IOException if the file is gone by now, and that exception reaches the
        // caller.
        final Path real = path.toRealPath();
        return Files.isRegularFile(real) && real.getFileName().toString().endsWith(SDF_EXTENSION);
    }

    /**
     * @return the document as XML text, with its XML declaration
     * @throws RaldaNorInternalException
     *             if it cannot be written
     */
    static String documentToString(final Document document) throws RaldaNorInternalException {
        return toXml(document, false);
    }

    /**
     * @return the node and its descendants as XML text, without an XML declaration
     * @throws RaldaNorInternalException
     *             if it cannot be written
     */
    static String nodeToString(final Node node) throws RaldaNorInternalException {
        return toXml(node, true);
    }

    /**
     * A TransformerException is passed on only through its message, inside a
     * RaldaNorInternalException.
     */
    private static String toXml(final Node node, final boolean omitDeclaration) throws RaldaNorInternalException {
        try {
            return XMLUtils.toString(node, omitDeclaration);
        } catch (final TransformerException te) {
            throw new RaldaNorInternalException(te.getMessage());
        }
    }

    /**
     * Describes credentials for a log with their values masked.
     */
    static String toString(final Credentials[] credentials) {
        // A null array prints "null", and so does each null entry, so logging never fails on them.
        if (credentials == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < credentials.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Only the credential's name is shown; whatever its value, the mask stands in its
            // place.
            sb.append(credentials[i] == null ? "null" : credentials[i].getName() + "=" + MASK);
        }
        return sb.append(']').toString();
    }

    /**
     * Describes options for a log with their values masked.
     */
    static String toString(final OptionValue[] options) {
        if (options == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < options.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            final OptionValue option = options[i];
            if (option == null) {
                sb.append("null");
            } else {
                // The count shows how many values were given without showing them; e.g. id "files"
                // with two attachments prints "files=******** (2 attachment(s))".
                final int count = option.getValues() == null ? 0 : option.getValues().length;
                sb.append(option.getId()).append("=").append(MASK).append(" (").append(count)
                        .append(option.isAttachment() ? " attachment(s))" : " value(s))");
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Reports a missing system SDF. The exception is returned, for the caller to throw.
     *
     * @param sdfURL
     *            the URL of the system SDF
     */
    static RaldaNorInternalException throwSystemFileNotFound(final String sdfURL) {
        // Logging happens here at error level, but the method only builds the exception; nothing
        // is thrown unless the caller throws it.
        getLog().error("System file (" + sdfURL + ") not found");
        return new RaldaNorInternalException("System file not found: " + sdfURL);
    }

    /**
     * Reports a missing system service. The exception is returned, for the caller to throw.
     *
     * @param serviceID
     *            the URI of the system service
     */
    static RaldaNorInternalException throwServiceNotFound(final String serviceID) {
        // Same contract as throwSystemFileNotFound: the error is logged now and throwing is left
        // to the caller.
        getLog().error("System service (" + serviceID + ") not found");
        return new RaldaNorInternalException("System service not found: " + serviceID);
    }

    /**
     * Reads an ef:spooler summary (SpoolerData): uri, name, creation-time and expiration-time
     * (epoch milliseconds; 0 when missing).
     */
    static Flow toFlowFromSpoolerTag(final Element spooler) {
        // An ef:spooler names its id "uri" where an ef:flow uses "id"; everything else is read the
        // same way in toFlow.
        return toFlow(spooler, "uri");
    }

    /**
     * Reads the ef:flow element of a service run (OutputUtils.createFlow): id (the spooler URI),
     * name, creation-time and expiration-time (epoch milliseconds; 0 when missing).
     */
    static Flow toFlowFromFlowTag(final Element flow) {
        return toFlow(flow, "id");
    }

    /**
     * The values go to Flow in the order id, name, creation-time, expiration-time, and a missing
     * attribute gives "" for the strings.
     */
    private static Flow toFlow(final Element element, final String idAttribute) {
        return new Flow(element.getAttribute(idAttribute), element.getAttribute("name"),
                toLong(element.getAttribute("creation-time")),
                toLong(element.getAttribute("expiration-time")));
    }

    private static long toLong(final String value) {
        // An absent attribute comes back from getAttribute as "", which gives 0. " 42 " trims to
        // 42, while a non-numeric value makes Long.parseLong throw NumberFormatException to the
        // caller.
        return Utils.isVoid(value) ? 0L : Long.parseLong(value.trim());
    }

    /**
     * URL-decodes a path given back by a client, with the platform charset in which the server
     * encoded it. Null stays null.
     */
    static String decode(final String value) {
        // Decoding uses the platform default charset, which has to be the one the path was encoded
        // with; a '+' becomes a space.
        return value == null ? null : URLDecoder.decode(value, Charset.defaultCharset());
    }

    /**
     * Turns an ef:file element of a show.spooler listing into a flow entity. Its path stays
     * URL-encoded, as clients give it back; its URL downloads it from the spooler that the
     * ef:show-spooler element names.
     *
     * @param file
     *            the ef:file element (name, size, timestamp-long, dir, path)
     * @param spooler
     *            the ef:spooler element holding it
     * @param showSpooler
     *            the ef:show-spooler element, whose uri names the spooler
     * @param downloadURL
     *            the URL of the download servlet
     */
    static FlowEntity spooler2Entity(final Element file, final Element spooler, final Element showSpooler,
            final String downloadURL) {
        // The entity keeps the path attribute exactly as given. Only the download URL receives it
        // decoded and then re-encoded.
        final String path = file.getAttribute("path");
        // The boolean passed is the negation of the dir attribute, so it is true for entries that
        // are not directories.
        return new FlowEntity(file.getAttribute("name"), toLong(file.getAttribute("size")),
                toLong(file.getAttribute("timestamp-long")),
                downloadURL(downloadURL, showSpooler.getAttribute("uri"), null, path),
                !Utils.isTrue(file.getAttribute("dir")), path);
    }

    /**
     * Turns an fm:item element of a browse.data listing into a flow entity. Its path stays
     * URL-encoded, as clients give it back; its URL downloads it from the place of the flow that
     * the fm:items element names.
     *
     * @param item
     *            the fm:item element (name, size, timestamp-long, dir, path)
     * @param items
     *            the fm:items element holding it (vroot: the place)
     * @param flowID
     *            the flow id
     * @param downloadURL
     *            the URL of the download servlet
     */
    static FlowEntity item2Entity(final Element item, final Element items, final String flowID,
            final String downloadURL) {
        final String path = item.getAttribute("path");
        // This works like spooler2Entity, except that the URL's uri is the flow id and it carries
        // the vroot of the enclosing fm:items.
        return new FlowEntity(item.getAttribute("name"), toLong(item.getAttribute("size")),
                toLong(item.getAttribute("timestamp-long")),
                downloadURL(downloadURL, flowID, items.getAttribute("vroot"), path),
                !Utils.isTrue(item.getAttribute("dir")), path);
    }

    /**
     * downloadURL?uri=URI[&amp;vroot=VROOT]&amp;path=PATH, each value encoded in UTF-8.
     */
    private static String downloadURL(final String downloadURL, final String uri, final String vroot,
            final String encodedPath) {
        final StringBuilder url = new StringBuilder(downloadURL);
        // URLEncoder applies form encoding, so a space in the URI becomes '+'.
        url.append("?uri=").append(URLEncoder.encode(uri, StandardCharsets.UTF_8));
        // vroot is left out when void, as for spooler files, giving "?uri=...&path=...".
        if (!Utils.isVoid(vroot)) {
            url.append("&vroot=").append(URLEncoder.encode(vroot, StandardCharsets.UTF_8));
        }
        // The path is decoded before it is encoded so it is not encoded twice. E.g. "a%20b.txt"
        // decodes to "a b.txt" and goes out as "a+b.txt".
        url.append("&path=").append(URLEncoder.encode(decode(encodedPath), StandardCharsets.UTF_8));
        return url.toString();
    }

    /**
     * @return the text of the first descendant of the element with the tag name, or "" when there
     *         is none
     */
    static String getTagContents(final Element element, final String tagName) {
        final NodeList list = element.getElementsByTagName(tagName);
        // getElementsByTagName searches every descendant in document order, so a deeply nested
        // match counts. getTextContent joins the text of that element's whole subtree.
        return list.getLength() > 0 ? list.item(0).getTextContent() : "";
    }

    private static Log getLog() {
        // The logger is looked up through LogFactory on every call rather than kept in a field.
        return LogFactory.getLog(WSUtils.class);
    }
}
