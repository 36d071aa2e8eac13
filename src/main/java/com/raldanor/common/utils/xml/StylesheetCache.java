package com.raldanor.common.utils.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.TransformerHandler;

/**
 * Compiles stylesheets once and hands out transformers for them.
 */
public interface StylesheetCache {

    /**
     * @param source the stylesheet, or null for the identity transformer
     * @return a new transformer of the stylesheet
     * @throws TransformerException if the stylesheet cannot be compiled
     */
    Transformer getTransformer(Source source) throws TransformerException;

    /**
     * @param source the stylesheet, or null for the identity transformer
     * @return a new SAX handler that transforms with the stylesheet
     * @throws TransformerException if the stylesheet cannot be compiled
     */
    TransformerHandler getTransformerHandler(Source source) throws TransformerException;
}
