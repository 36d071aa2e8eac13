/*
 * Builds the ef: response elements: newElement makes a namespace-aware document whose root is the
 * named element, appendText adds text children from that same document, and nodeToString
 * serializes any node through the common XML utility. Parser and transformer failures become
 * IllegalStateException, so scriptlets need not declare checked exceptions.
 */
package com.ef;


import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML helpers for scriptlets.
 */
public final class XMLUtils {

    /** The namespace of the ef: elements. */
    static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private XMLUtils() {
    }

    /**
     * @param node a node, may be null
     * @return the node and its descendants as XML text without an XML declaration, or
     *         <code>null</code> for no node
     * @throws IllegalStateException when the node cannot be written
     */
    public static String nodeToString(final Node node) {
        if (node == null) {
            return null;
        }
        try {
            return com.raldanor.common.utils.xml.XMLUtils.toString(node, true);
        } catch (final TransformerException te) {
            throw new IllegalStateException("unable to write (" + node.getNodeName() + ")", te);
        }
    }

    /**
     * @return a new ef: element, root of a new document
     */
    static Element newElement(final String name) {
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().newDocument();
        } catch (final ParserConfigurationException pce) {
            throw new IllegalStateException(pce);
        }
        // The qualified name carries the prefix, so "ef:error" yields prefix ef and local name
        // error in EF_NS.
        final Element element = document.createElementNS(EF_NS, name);
        document.appendChild(element);
        return element;
    }

    /**
     * Appends to the element a new ef: child holding the text.
     */
    static void appendText(final Element parent, final String name, final String text) {
        // The parent must be an element already owned by a document; a Document node passed as
        // parent has no owner document, and this line would throw NullPointerException.
        final Element child = parent.getOwnerDocument().createElementNS(EF_NS, name);
        // Replaces any content with a single text node; a null or empty text leaves the child
        // empty, as DOM defines.
        child.setTextContent(text);
        parent.appendChild(child);
    }
}
