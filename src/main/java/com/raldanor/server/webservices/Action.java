/*
 * Holds one action read from an XML description: its id, label, result type and encoding, kept as
 * plain strings in a serializable bean that the DOM constructor fills and the public setters can
 * overwrite.
 */
package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Action implements Serializable {

	private static final long serialVersionUID = -4624102150851654835L;
	private static final String EF_RESULT = "ef:result";
	private static final String ENCODING = "encoding";
	private static final String RESULT = "result";
	private String id, label, encoding, resultType;

	public Action() {
	}

	Action(Element action) {
		this.setId(action.getAttribute("id"));
		this.setLabel(action.getAttribute("label"));
		setResult(action);
	}

	/**
	 * If Utils.isVoid flags the action's result attribute, the first ef:result element anywhere
	 * below the action supplies both type and encoding, replacing the action's own encoding
	 * attribute; without such an element the original attribute values are stored unchanged.
	 */
	private void setResult(Element action) {
		String resultType = action.getAttribute(RESULT);
		String encoding = action.getAttribute(ENCODING);
		if (Utils.isVoid(resultType)) {
			NodeList nl = action.getElementsByTagName(EF_RESULT);
			if (nl.getLength()>0) {
				Element result = (Element)nl.item(0);
				resultType = result.getAttribute("type");
				encoding = result.getAttribute(ENCODING);
			}
		}
		setResultType(resultType);
		setEncoding(encoding);		
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

}
