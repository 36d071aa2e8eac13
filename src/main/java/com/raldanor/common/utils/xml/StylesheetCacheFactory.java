package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

/**
 * Builds the stylesheet cache of a transformer.
 */
public interface StylesheetCacheFactory {

    /**
     * @param transformerFactory the factory that compiles the stylesheets
     * @param sourceFactory gives the sources whose changes make a stylesheet stale
     * @return a new cache
     */
    StylesheetCache build(SAXTransformerFactory transformerFactory, SourceFactory sourceFactory);
}
