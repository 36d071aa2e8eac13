/*
 * Turns XML input into DOM documents. Every call takes a fresh DocumentBuilder from one shared
 * factory that is namespace and XInclude aware. parse installs the current entity resolver on that
 * builder before parsing. The built-in resolver turns system IDs holding $(EF_ROOT) into file URIs
 * below the EF root directory and leaves every other ID to the parser. Replacing the resolver, or
 * setting it to null, changes only later parses.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * A namespace and XInclude aware JAXP parser, with a new builder for every document. Its default
 * resolver maps entity system IDs that hold $(EF_ROOT) below the EF_ROOT directory, as in the
 * service definition files.
 */
public class JAXPParser implements DocParser {

    /**
     * The greedy .* makes this match everything up to and including the last $(EF_ROOT). For
     * "file:/x/$(EF_ROOT)/conf/a.dtd" what remains is "/conf/a.dtd".
     */
    private static final String EF_ROOT_MARK = "^.*\\$\\(EF_ROOT\\)";

    private final DocumentBuilderFactory factory;

    private volatile EntityResolver2 entityResolver = new EfRootResolver();

    /**
     * A parser with the $(EF_ROOT) resolver.
     */
    public JAXPParser() {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(true);
    }

    private DocumentBuilder newBuilder() {
        try {
            // JAXP factories are not guaranteed to be thread-safe, so builders are created one at
            // a time on the factory's monitor. Each builder is then used by a single call only.
            synchronized (factory) {
                return factory.newDocumentBuilder();
            }
        } catch (final ParserConfigurationException pce) {
            throw new IllegalStateException("Cannot create a DocumentBuilder", pce);
        }
    }

    @Override
    public Document newDocument() {
        return newBuilder().newDocument();
    }

    @Override
    public Document parse(final InputSource input) throws SAXException, IOException {
        final DocumentBuilder builder = newBuilder();
        // The volatile field is read once, so the null check and the install below see the same
        // resolver even if setEntityResolver runs at the same time.
        final EntityResolver2 resolver = entityResolver;
        if (resolver != null) {
            builder.setEntityResolver(resolver);
        }
        return builder.parse(input);
    }

    @Override
    public EntityResolver2 getEntityResolver() {
        return entityResolver;
    }

    @Override
    public void setEntityResolver(final EntityResolver2 resolver) {
        this.entityResolver = resolver;
    }

    /** Resolves $(EF_ROOT) system IDs; any other entity is left to the parser. */
    private static final class EfRootResolver implements EntityResolver2 {

        @Override
        public InputSource getExternalSubset(final String name, final String baseURI) {
            return null;
        }

        @Override
        public InputSource resolveEntity(final String name, final String publicId,
                final String baseURI, final String systemId) {
            if (systemId == null || !systemId.contains("$(EF_ROOT)")) {
                // A null InputSource tells the parser to open the system ID itself.
                return null;
            }
            final String path = systemId.replaceFirst(EF_ROOT_MARK, "");
            // The remaining path is placed below the EF root, so the example becomes the root's
            // conf/a.dtd, handed on as a file URI.
            return new InputSource(new File(Utils.getEfRoot(), path).toURI().toString());
        }

        @Override
        public InputSource resolveEntity(final String publicId, final String systemId) {
            return resolveEntity(null, publicId, null, systemId);
        }
    }
}
