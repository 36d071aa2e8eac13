package com.raldanor.common.utils.xml;

import org.w3c.dom.Document;

/**
 * Keeps parsed documents by system ID and parses them again when their sources change.
 */
public interface DocumentCache {

    /**
     * @param systemID the document's system ID
     * @return the cached document, shared: callers must not modify it
     * @throws DocumentCreateException if the document cannot be loaded or parsed
     */
    Document getDocument(String systemID) throws DocumentCreateException;

    /**
     * @param systemID the document's system ID
     * @return a deep copy of the cached document, free to modify
     * @throws DocumentCreateException if the document cannot be loaded or parsed
     */
    Document getDocumentClone(String systemID) throws DocumentCreateException;
}
