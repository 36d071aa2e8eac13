package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.RaldaNorNamespaceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath based <code>ACLSelector</code>.
 */
public class XPathSelector extends ACLSelector {

    /** W3C DOM document that contains the ACL. */
    private final Document document;

    /** XPath factory. */
    private final XPathFactory xpathFactory;

    /** RaldaNor namespace context. */
    private final NamespaceContext namespaceContext;

    /**
     * Create an <code>XPathSelector</code> from the specified document.
     *
     * @param document the document to select from.
     */
    protected XPathSelector(final Document document) {
        // Rejecting null here lets evaluatePattern use the document without further checks.
        if (document == null) {
            throw new IllegalArgumentException("Null document");
        }
        this.document = document;
        this.xpathFactory = XPathFactory.newInstance();
        this.namespaceContext = new RaldaNorNamespaceContext(getLog());
    }

    /** {@inheritDoc} */
    protected List<String> select(final String pattern) {
        // A null or void pattern yields an immutable empty list without any XPath evaluation, so
        // callers must not add to the result.
        if (Utils.isVoid(pattern)) {
            return Collections.emptyList();
        }
        final List<String> result = new ArrayList<String>();

        // A null node list means the expression failed and was logged; the result then stays
        // empty.
        final NodeList nodeList = this.evaluatePattern(pattern);
        if (nodeList != null) {
            final int length = nodeList.getLength();
            getLog().debug("selected nodes (" + length + ")");
            for (int i = 0; i < length; i++) {
                Node node = nodeList.item(i);
                // Text, attribute and other non-element nodes in the node set are skipped
                // silently.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element e = (Element) node;
                    // we can add elements that are of type ef:acl
                    // otherwise we cannot find the id
                    if (e.getTagName().equals("ef:acl")) {
                        // Ids are appended in node-set order; two ef:acl elements with the same id
                        // each add it.
                        result.add(e.getAttribute("id"));
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("added id (" + e.getAttribute("id") + ")");
                        }
                    } else {
                        if (getLog().isDebugEnabled()) {
                            getLog().debug("Element (" + e + ") is not an " + "ef:acl");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Evaluate the specified pattern and return the selected nodes.
     *
     * @param pattern the pattern to evaluate.
     * @return the selected <code>NodeList</code>, or <code>null</code> on error.
     */
    private NodeList evaluatePattern(final String pattern) {
        final XPath xpath = xpathFactory.newXPath();
        // The namespace context resolves the ef prefix used in patterns and in the "ef:acl" test
        // below; without it such patterns fail to evaluate.
        xpath.setNamespaceContext(namespaceContext);

        NodeList nodeList = null;
        try {
            nodeList = (NodeList) xpath.evaluate(pattern, this.document, XPathConstants.NODESET);
        } catch (XPathExpressionException xpee) {
            getLog().error("Error selecting pattern (" + pattern + ")", xpee);
        }
        return nodeList;
    }

    /** {@inheritDoc} */
    public String toString() {
        return "XPathSelector";
    }
}
