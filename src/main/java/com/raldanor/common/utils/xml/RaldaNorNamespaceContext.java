/*
 * Resolves XPath prefixes from a fixed table, in both directions: ef, plus the reserved xml and
 * xmlns prefixes. An unknown prefix resolves to no namespace and is logged at debug level. An
 * unknown URI has no prefix.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Binds the ef prefix to the RaldaNor namespace, for XPath expressions.
 */
public class RaldaNorNamespaceContext implements NamespaceContext {

    private static final String EF_PREFIX = "ef";

    private static final String EF_NAMESPACE = "http://www.raldanor.com/2000/RaldaNor";

    private final Log log;

    /**
     * @param log where unknown prefixes are reported
     */
    public RaldaNorNamespaceContext(final Log log) {
        this.log = log;
    }

    @Override
    public String getNamespaceURI(final String prefix) {
        // Null is refused with IllegalArgumentException, as the NamespaceContext contract asks.
        if (prefix == null) {
            throw new IllegalArgumentException("Null prefix");
        }
        switch (prefix) {
            case EF_PREFIX:
                return EF_NAMESPACE;
            case XMLConstants.XML_NS_PREFIX:
                return XMLConstants.XML_NS_URI;
            case XMLConstants.XMLNS_ATTRIBUTE:
                return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            default:
                // The guard avoids building the message when debug logging is off.
                if (log.isDebugEnabled()) {
                    log.debug("unknown prefix (" + prefix + ")");
                }
                // NULL_NS_URI is what the contract requires for a prefix with no binding.
                return XMLConstants.NULL_NS_URI;
        }
    }

    @Override
    public String getPrefix(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("Null namespace URI");
        }
        switch (namespaceURI) {
            case EF_NAMESPACE:
                return EF_PREFIX;
            case XMLConstants.XML_NS_URI:
                return XMLConstants.XML_NS_PREFIX;
            case XMLConstants.XMLNS_ATTRIBUTE_NS_URI:
                return XMLConstants.XMLNS_ATTRIBUTE;
            default:
                return null;
        }
    }

    @Override
    public Iterator<String> getPrefixes(final String namespaceURI) {
        final String prefix = getPrefix(namespaceURI);
        // Each URI has at most one prefix here, so the iterator yields zero or one element.
        return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
    }
}
