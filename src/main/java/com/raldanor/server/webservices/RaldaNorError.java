/*
 * Reads an error element's title and message texts and keeps its owning DOM document, letting
 * callers tell authentication failures apart from other errors.
 */
package com.raldanor.server.webservices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class RaldaNorError{

	private static final String AUTHENTICATION = "authentication";
	private static final String ERROR_TITLE = "ef:title";
	private static final String ERROR_MESSAGE = "ef:message";
	private final Document document;
	private String title = "UNKNOWN ERROR";
	private String message = "";


	RaldaNorError(Element errorTag) {
		super();

		title = extractsSubTagText(errorTag, ERROR_TITLE);
		message = extractsSubTagText(errorTag, ERROR_MESSAGE);
		this.document=errorTag.getOwnerDocument();
	}

	/**
	 * Takes the trimmed value of the first child node of the first matching descendant; a missing
	 * tag, a missing child or a null value all give "", so the constructor replaces the UNKNOWN
	 * ERROR default with "" when no title exists.
	 */
	private String extractsSubTagText(Element tag, String subTagName) {
		NodeList nlsubtag = tag.getElementsByTagName(subTagName);
		if (nlsubtag.getLength()==0) return "";
		try {
			return nlsubtag.item(0).getChildNodes().item(0).getNodeValue().trim();
		} catch (Exception exc) {
			return "";
		}		
	}

	String title() {
		return title;
	}

	String message() {
		return message;
	}

	Document document() {
		return document;
	}

	/**
	 * A case-insensitive substring match on the title; for example, "Authentication failed"
	 * matches.
	 */
	boolean isAuthenticationError() {
		return title().toLowerCase().contains(AUTHENTICATION);
	}
}
