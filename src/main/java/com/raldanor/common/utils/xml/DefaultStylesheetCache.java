/*
 * Caches compiled XSLT Templates under the source's system ID and hands out a fresh Transformer or
 * TransformerHandler built from them, each with the shared error logger attached. A cached entry
 * is rebuilt when any source it tracks reports a modification. While a stylesheet compiles, its
 * entry sits in a thread-local, so the wrapped URIResolver can record each include or import it
 * resolves as a dependency of that entry. Loads of the same system ID are serialized by a per-ID
 * lock object, while different IDs can compile in parallel.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.CompositeSource;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.timing.Traced;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

public final class DefaultStylesheetCache implements StylesheetCache {

    private final DefaultErrorLogger errorLogger = new DefaultErrorLogger();

    private final SAXTransformerFactory transformerFactory;

    private final SourceFactory sourceFactory;

    // shared by loads of different system IDs, which hold different locks
    private final Map<String, Stylesheet> stylesheets = new ConcurrentHashMap<>();

    /**
     * Set only around newTemplates in loadStylesheet and removed in a finally block, so resolver
     * callbacks that run outside a compile on this thread see null and record nothing.
     */
    private final ThreadLocal<Stylesheet> currentSheet = new ThreadLocal<>();

    /**
     * Holds one lock object per system ID, and entries are never removed; computeIfAbsent makes
     * two threads asking for the same ID receive the same object.
     */
    private final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();

    DefaultStylesheetCache(final SAXTransformerFactory transformerFactory,
            final SourceFactory sourceFactory,
            final URIResolver resolver) {
        this.transformerFactory = transformerFactory;
        // With the wrapper installed here, every stylesheet this factory compiles reports the
        // sources it resolves through addDependencyToCurrentSheet.
        this.transformerFactory.setURIResolver(new ResolverWrapper(resolver));
        this.sourceFactory = sourceFactory;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    @Traced
    public Transformer getTransformer(final Source source) throws TransformerException {
        // A null source yields an identity transformer that copies input to output; nothing is
        // cached for it.
        if (source == null) {
            final Transformer transformer = transformerFactory.newTransformer();
            transformer.setErrorListener(errorLogger);
            return transformer;
        } else {
            final Stylesheet sheet = loadStylesheet(source);
            try {
                // The Templates are shared across callers, and each call builds a new Transformer
                // from them, because a Transformer must not be used by several threads at once.
                final Transformer transformer = sheet.templates.newTransformer();
                transformer.setErrorListener(errorLogger);
                return transformer;
            } catch (final TransformerConfigurationException tce) {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
    }

    @Override
    @Traced
    public TransformerHandler getTransformerHandler(final Source source)
            throws TransformerException {
        if (source == null) {
            final TransformerHandler handler = transformerFactory.newTransformerHandler();
            handler.getTransformer().setErrorListener(errorLogger);
            return handler;
        } else {
            final Stylesheet sheet = loadStylesheet(source);
            try {
                final TransformerHandler handler =
                        transformerFactory.newTransformerHandler(sheet.templates);
                handler.getTransformer().setErrorListener(errorLogger);
                return handler;
            } catch (final TransformerConfigurationException tce) {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
    }

    @Traced(message = "Loading stylesheet {$0.getSystemId()}")
    private Stylesheet loadStylesheet(final Source source) throws TransformerException {
        synchronized (getStylesheetLock(source)) {
            final String systemID = source.getSystemId();
            getLog().debug("checking SystemID: " + systemID);
            Stylesheet sheet = stylesheets.get(systemID);
            // A rebuild happens when there is no entry or any tracked source (the main sheet or a
            // dependency) was modified; for example, editing an included file invalidates the
            // sheet that imported it.
            if (sheet == null || sheet.hasChanged()) {
                getLog().debug("Stylesheet wasn't valid for SystemID: " + systemID);
                try {
                    // The main system ID becomes the first tracked source, and dependencies are
                    // appended as the resolver fires during compilation.
                    sheet = new Stylesheet(sourceFactory.create(systemID));
                    currentSheet.set(sheet);
                    try {
                        sheet.setTemplates(transformerFactory.newTemplates(source));
                    } finally {
                        currentSheet.remove();
                    }
                    getLog().debug("registered Stylesheet: " + sheet);
                    // The entry is published only after compilation succeeds, so readers never see
                    // one whose templates are still null.
                    stylesheets.put(systemID, sheet);
                } catch (final Exception e) {
                    // Dropping the stale entry means the next request retries the compile instead
                    // of returning the outdated sheet.
                    stylesheets.remove(systemID);
                    throw new TransformerException(
                            "Creating Templates Object\nError message: " + e.getMessage(), e);
                }
            } else {
                getLog().debug("cache hit for SystemID: " + systemID);
            }
            return sheet;
        }
    }

    private Object getStylesheetLock(final Source source) {
        return lockMap.computeIfAbsent(source.getSystemId(), k -> new Object());
    }

    private void addDependencyToCurrentSheet(final String systemID) throws TransformerException {
        final Stylesheet sheet = currentSheet.get();
        // This is null when resolution happens outside loadStylesheet on this thread, so such
        // loads are not tracked.
        if (sheet != null) {
            try {
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("sheet: %s depends on SystemID: %s", sheet, systemID));
                }
                sheet.addDependsOn(sourceFactory.create(systemID));
            } catch (final SourceCreateException sce) {
                throw new TransformerException("Error loading dependency: " + systemID, sce);
            }
        }
    }

    private class ResolverWrapper implements URIResolver {

        private final URIResolver resolver;

        public ResolverWrapper(final URIResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public Source resolve(final String href, final String base) throws TransformerException {
            // Only non-null results are tracked; a null result leaves resolution to the
            // processor's default, and that file is then not recorded as a dependency.
            final Source source = resolver.resolve(href, base);
            if (source != null) {
                addDependencyToCurrentSheet(source.getSystemId());
            }
            return source;
        }
    }

    /**
     * Pairs the compiled templates with every source they were built from; hasChanged reports a
     * change whenever the composite's wasModified does.
     */
    private static final class Stylesheet {

        private final CompositeSource sources = new CompositeSource();

        private Templates templates;

        private Stylesheet(final com.raldanor.common.utils.sources.Source source) {
            addDependsOn(source);
        }

        private void addDependsOn(final com.raldanor.common.utils.sources.Source source) {
            sources.add(source);
        }

        private void setTemplates(final Templates templates) {
            this.templates = templates;
        }

        public boolean hasChanged() {
            return sources.wasModified();
        }

        @Override
        public String toString() {
            return "Stylesheet[" + sources + "]";
        }

    }

}
