/*
 * Carries an error's title and message and turns them into a standalone ef:error element, the root
 * of a fresh document built by XMLUtils with one ef:title and one ef:message child.
 */
package com.ef;

import org.w3c.dom.Element;

/**
 * An error a scriptlet answers: <code>ef:error</code> with its <code>ef:title</code> and
 * <code>ef:message</code>.
 */
public class EFError {

    private final String title;
    private final String message;

    /**
     * @param title the title of the error
     * @param message what went wrong
     */
    public EFError(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    /**
     * @return the error as an element of a new document
     */
    public Element toElement() {
        // Each call builds a new document, so elements from separate calls never share an owner
        // document.
        final Element error = XMLUtils.newElement("ef:error");
        XMLUtils.appendText(error, "ef:title", title);
        XMLUtils.appendText(error, "ef:message", message);
        return error;
    }
}
