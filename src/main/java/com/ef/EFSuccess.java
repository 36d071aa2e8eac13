/*
 * Holds a success message and renders it as an ef:success root element with one ef:message child,
 * through the same XMLUtils helpers as EFError.
 */
package com.ef;

import org.w3c.dom.Element;

/**
 * A success a scriptlet answers: <code>ef:success</code> with its <code>ef:message</code>.
 */
public class EFSuccess {

    private final String message;

    /**
     * @param message what was done
     */
    public EFSuccess(final String message) {
        this.message = message;
    }

    /**
     * @return the success as an element of a new document
     */
    public Element toElement() {
        final Element success = XMLUtils.newElement("ef:success");
        XMLUtils.appendText(success, "ef:message", message);
        return success;
    }
}
