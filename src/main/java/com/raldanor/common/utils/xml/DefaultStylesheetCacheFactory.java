/*
 * StylesheetCacheFactory that builds a DefaultStylesheetCache on the transformer factory and
 * source factory it is given.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

/**
 * Stylesheet caches built here resolve imports, includes and xml-stylesheet hrefs from any
 * location, through DefaultExpandResolver.
 */
public class DefaultStylesheetCacheFactory implements StylesheetCacheFactory {

    @Override
    public StylesheetCache build(final SAXTransformerFactory transformerFactory,
            final SourceFactory sourceFactory) {
        // A new resolver for each cache; the resolver holds no fields, so sharing one would behave
        // the same.
        return new DefaultStylesheetCache(transformerFactory, sourceFactory,
                new DefaultExpandResolver());
    }
}
