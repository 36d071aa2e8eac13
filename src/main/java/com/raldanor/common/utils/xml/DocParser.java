package com.raldanor.common.utils.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/**
 * Builds DOM documents.
 */
public interface DocParser {

    /**
     * @return a new empty document
     */
    Document newDocument();

    /**
     * @param input the XML to parse
     * @return the parsed document
     * @throws SAXException if the XML is not well formed
     * @throws IOException if the input cannot be read
     */
    Document parse(InputSource input) throws SAXException, IOException;

    /**
     * @return the resolver of external entities, or null when the parser resolves them itself
     */
    EntityResolver2 getEntityResolver();

    /**
     * @param resolver the resolver of external entities
     */
    void setEntityResolver(EntityResolver2 resolver);
}
