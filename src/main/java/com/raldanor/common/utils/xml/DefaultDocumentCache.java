/*
 * Caches parsed DOM documents by system id and parses one again when its own source, or any
 * external entity it pulled in, reports a change. Each cache entry holds a CompositeSource. While
 * the parser runs, loadDocument keeps the entry in a thread-local, and the wrapped entity resolver
 * adds each entity it resolves to that entry through addDependencyToCurrentDoc. The public lookups
 * are synchronized, which guards the plain HashMap and means one document is parsed at a time. The
 * same SourceFactory supplies the sources for both main documents and their entities.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Defines a simple document cache.
 * The cache keeps entries using the systemID String as a key.
 * It uses the given DocParser to create the Document.
 *
 */
public class DefaultDocumentCache implements DocumentCache {

    /**
     * Shared parser; when it has an entity resolver, the constructor replaces it with a recording
     * wrapper.
     */
    private final DocParser parser;

    /**
     * Builds the Source for each main document and for each resolved entity.
     */
    private final SourceFactory sourceFactory;

    /** the internal cache */
    private final Map<String, DocumentEntry> documents;

    /** the current document being parsed */
    private final ThreadLocal<DocumentEntry> currentDoc;

    /** Keeps every document along with its references */
    private static class DocumentEntry {

        private Document itsDocument;
        /**
         * Holds the document's own source first, then each entity source recorded while it was
         * parsed.
         */
        private final CompositeSource itsSources;

        public DocumentEntry(Source source) {
            itsSources = new CompositeSource();
            addDependsOn(source);
        }

        @Override
        public String toString() {
            return "Document(" + itsSources + ")";
        }

        public void addDependsOn(Source source) {
            itsSources.add(source);
        }

        public void setDocument(Document document) {
            itsDocument = document;
        }

        public Document getDocument() {
            return itsDocument;
        }

        /**
         * True once any of the collected sources reports a modification, which makes getDocument
         * parse the document again.
         */
        public boolean hasChanged() {
            return itsSources.wasModified();
        }
    }

    /** Wraps the parser's entity resolver to record resolved entities as dependencies */
    private class ResolverWrapper implements EntityResolver2 {
        private final EntityResolver2 resolver;

        public ResolverWrapper(EntityResolver2 resolver) {
            this.resolver = resolver;
        }

        /**
         * External subsets are passed through and are not recorded as dependencies.
         */
        public InputSource getExternalSubset(String name, String baseURI) throws SAXException, IOException {
            return resolver.getExternalSubset(name, baseURI);
        }

        public InputSource resolveEntity(
                String name, String publicId, String baseURI, String systemId) throws SAXException, IOException {
            // Only entities the wrapped resolver actually returns are recorded; a null result
            // leaves the parser to its default resolution, and that entity is not tracked.
            InputSource source = resolver.resolveEntity(name, publicId, baseURI, systemId);
            if (source != null) {
                addDependencyToCurrentDoc(source.getSystemId());
            }
            return source;
        }

        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            InputSource source = resolver.resolveEntity(publicId, systemId);
            if (source != null) {
                addDependencyToCurrentDoc(source.getSystemId());
            }
            return source;
        }
    }

    /** build a document cache based on a custom DocParser */
    public DefaultDocumentCache(DocParser parser, SourceFactory factory) {
        this.parser = parser;
        this.sourceFactory = factory;
        this.documents = new HashMap<String, DocumentEntry>();
        this.currentDoc = new ThreadLocal<DocumentEntry>();

        EntityResolver2 origResolver = parser.getEntityResolver();

        // A parser without a resolver is left as it is, so its documents depend only on their own
        // source.
        if (origResolver != null) {
            parser.setEntityResolver(new ResolverWrapper(origResolver));
        }
    }

    /** {@inheritDoc} */
    public synchronized Document getDocumentClone(final String systemID) throws DocumentCreateException {
        // A deep copy, so callers may change it without altering the cached document.
        return (Document) getDocument(systemID).cloneNode(true);
    }

    /** {@inheritDoc} */
    public synchronized Document getDocument(final String systemID) throws DocumentCreateException {

        if (Utils.isVoid(systemID)) {
            getLog().warn("void systemID");
            throw new DocumentCreateException("No systemID specified");
        }

        DocumentEntry de = documents.get(systemID);
        // Example: the first call for an id finds no entry and loads it. Later calls hit the cache
        // until a source, say an included entity file, reports a change, and then the document is
        // parsed again.
        if ((de == null) || de.hasChanged()) {

            // The stale entry is removed before loading, so if loading fails the next call tries
            // again instead of returning the old document.
            documents.remove(systemID);
            de = loadDocument(systemID);

        } else if (getLog().isDebugEnabled()) {

            getLog().debug("cache hit for ID (" + systemID + ")");
        }

        return de.getDocument();
    }

    /** The real caching logic */
    private DocumentEntry loadDocument(String systemID) throws DocumentCreateException {

        Source source = getSource(systemID);
        InputStream inputStream = getInputStream(source);

        try {

            InputSource input = new InputSource(inputStream);
            // The system id lets the parser resolve relative entity references against the
            // document's location.
            input.setSystemId(systemID);

            // track the entry being parsed so that resolved entities are recorded as its dependencies

            DocumentEntry de = new DocumentEntry(source);
            // Set before parsing so that resolver callbacks on this thread attach their sources to
            // this entry.
            currentDoc.set(de);

            try {
                de.setDocument(parser.parse(input));
            } finally {
                // Cleared even when parsing fails, so later resolver calls on this thread are not
                // recorded against a discarded entry.
                currentDoc.remove();
            }

            getLog().debug("(re)created DOM for ID (" + systemID + ")");
            // The entry is stored only after a successful parse.
            documents.put(systemID, de);

            return de;

        } catch (IOException ioe) {

            throw new DocumentCreateException("Error parsing Source (" + source + ")", ioe);
        } catch (SAXException sax) {

            throw new DocumentCreateException("Error parsing Source (" + source + ")", sax);
        } finally {

            try {
                // The stream is closed on success and on failure alike, and a close error is only
                // logged.
                inputStream.close();
            } catch (IOException ioe) {
                getLog().warn("closing document stream", ioe);
            }
        }
    }

    private Source getSource(String systemID) throws DocumentCreateException {
        try {
            return sourceFactory.create(systemID);
        } catch (SourceCreateException sce) {
            throw new DocumentCreateException("Unable to load Document from '" + systemID + "'", sce);
        }
    }

    private InputStream getInputStream(Source source) throws DocumentCreateException {
        try {
            return source.getInputStream();
        } catch (IOException ioe) {
            throw new DocumentCreateException("Error opening Source (" + source + ")", ioe);
        }
    }

    /** This method is called back by inner ResolverWrapper to keep graph dependency updated */
    private void addDependencyToCurrentDoc(String systemID) throws SAXException {
        DocumentEntry entry = currentDoc.get();
        // currentDoc is null when the resolver runs outside loadDocument, and then nothing is
        // recorded.
        if (entry != null) { // only while a document is being parsed on this thread

            try {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("document (" + entry + ") depends on SystemID (" + systemID + ")");
                }
                entry.addDependsOn(sourceFactory.create(systemID));
            } catch (SourceCreateException sce) {
                // Wrapping the error in a SAXException aborts the parse, and loadDocument reports
                // it as a DocumentCreateException.
                throw new SAXException("Error loading dependency (" + systemID + ")", sce);
            }
        }
    }

    /** get Log for this cache */
    private Log getLog() {
        // The log is looked up by runtime class, so a subclass logs under its own name.
        return LogFactory.getLog(getClass());
    }
}
