/*
 * Reads an xml-stylesheet instruction's href once, at construction, and compares wrappers by where
 * their instructions stand in the document.
 */
package com.raldanor.common.utils.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * An xml-stylesheet processing instruction with its href pseudo-attribute. Wrappers sort in
 * document order.
 */
public class XMLStylesheetProcessingInstructionWrapper
        implements Comparable<XMLStylesheetProcessingInstructionWrapper> {

    /**
     * href must open the data or follow whitespace, and the back-reference makes the closing quote
     * match the opening one. For data type="text/xsl" href='a.xsl', group 2 is a.xsl.
     */
    private static final Pattern HREF = Pattern.compile("(?:^|\\s)href\\s*=\\s*(['\"])(.*?)\\1");

    private final ProcessingInstruction pi;

    private final String href;

    /**
     * @param pi an xml-stylesheet processing instruction
     */
    public XMLStylesheetProcessingInstructionWrapper(final ProcessingInstruction pi) {
        this.pi = pi;
        final Matcher matcher = HREF.matcher(pi.getData());
        this.href = matcher.find() ? matcher.group(2) : null;
    }

    /**
     * @return the href pseudo-attribute, or null when there is none
     */
    public String getHref() {
        return href;
    }

    @Override
    public int compareTo(final XMLStylesheetProcessingInstructionWrapper other) {
        if (pi == other.pi) {
            return 0;
        }
        // DOCUMENT_POSITION_FOLLOWING is set when the other instruction comes after this one, so
        // this one sorts first and gets -1.
        return (pi.compareDocumentPosition(other.pi) & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1;
    }

    @Override
    public String toString() {
        return "<?" + pi.getTarget() + " " + pi.getData() + "?>";
    }
}
