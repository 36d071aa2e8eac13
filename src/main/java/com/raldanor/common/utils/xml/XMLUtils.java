/*
 * Static helpers for DOM work. They serialize a node through an identity transform, map between
 * XSL output methods and media types, copy or detach nodes, and read boolean attributes leniently.
 * The two mapping methods are not inverses: xhtml maps to text/html, while text/html maps back to
 * html.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM and XSL output helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * @param node a node
     * @param omitDeclaration true to leave the XML declaration out
     * @return the node and its descendants as XML text
     * @throws TransformerException when the node cannot be written
     */
    public static String toString(final Node node, final boolean omitDeclaration) throws TransformerException {
        // A new factory and identity transformer are made on every call, so concurrent calls share
        // no transformer state.
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
        final StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * @param method an XSL output method: xml, html, xhtml or text
     * @return its media type; text/xml for any other method, which Xalan writes as XML
     */
    public static String findMediaType(final String method) {
        // method must not be null. Locale.ROOT keeps lower-casing independent of the default
        // locale, so "HTML" matches "html" everywhere.
        switch (method.toLowerCase(Locale.ROOT)) {
            case "html":
            case "xhtml":
                return "text/html";
            case "text":
                return "text/plain";
            default:
                return "text/xml";
        }
    }

    /**
     * @param mediaType a media type, may be null
     * @return the XSL output method that writes it: xhtml, html, xml (also for no type) or text
     */
    public static String findMethod(final String mediaType) {
        if (Utils.isVoid(mediaType)) {
            return "xml";
        }
        final String type = mediaType.trim().toLowerCase(Locale.ROOT);
        // application/xhtml+xml is tested before the +xml suffix rule, which would otherwise give
        // it xml.
        if (type.equals("application/xhtml+xml")) {
            return "xhtml";
        }
        if (type.equals("text/html")) {
            return "html";
        }
        // For example, image/svg+xml and application/xml give xml, while application/json falls
        // through to text.
        if (type.endsWith("/xml") || type.endsWith("+xml")) {
            return "xml";
        }
        return "text";
    }

    /**
     * @param node a node of any document
     * @param document the document the copy belongs to
     * @return a deep copy of the node owned by the document, not yet inserted
     */
    public static Node cloneNode(final Node node, final Document document) {
        // importNode leaves the original in place and returns an unattached copy. Insert the copy
        // with appendChild or insertBefore on a node of the same document.
        return document.importNode(node, true);
    }

    /**
     * Removes the node from its parent, if it has one.
     *
     * @param node the node to remove
     */
    public static void removeNode(final Node node) {
        final Node parent = node.getParentNode();
        // A node without a parent, such as one just imported, is left as it is.
        if (parent != null) {
            parent.removeChild(node);
        }
    }

    /**
     * @param element the element
     * @param name the attribute's name
     * @param defaultValue the value when the attribute is missing or is not true or false
     * @param log where a value that is not a boolean is reported
     * @return the attribute as a boolean
     */
    public static boolean getAttributeAsBoolean(final Element element, final String name,
            final boolean defaultValue, final Log log) {
        // DOM getAttribute gives an empty value for a missing attribute, so a missing or blank
        // attribute yields the default without a warning.
        final String value = element.getAttribute(name).trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        // Case is ignored: " TRUE " is trimmed, matches and parses to true. "yes" or "1" is logged
        // as a warning and gives the default.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        log.warn("attribute (" + name + ") value (" + value + ") is not a boolean, using ("
                + defaultValue + ")");
        return defaultValue;
    }
}
