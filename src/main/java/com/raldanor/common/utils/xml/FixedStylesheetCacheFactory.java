/*
 * Builds DefaultStylesheetCache instances from the given transformer and source factories. Each
 * cache gets its own new FixedExpandResolver, so its URI resolution goes through the jar-only
 * rules.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.sources.SourceFactory;

import javax.xml.transform.sax.SAXTransformerFactory;

public class FixedStylesheetCacheFactory implements StylesheetCacheFactory {

    @Override
    public StylesheetCache build( SAXTransformerFactory transformerFactory, 
                                  SourceFactory sourceFactory ) {
        
        return new DefaultStylesheetCache( transformerFactory, 
                                           sourceFactory, 
                                           new FixedExpandResolver() );
    }
}
