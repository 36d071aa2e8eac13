/*
 * Describes an authority by id, name and description together with the credentials it accepts,
 * built either empty or from a login element whose ef:signature entries each become one
 * Credentials object.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Authority implements Serializable {

	private static final long serialVersionUID = -703728253813366656L;

	private static final String EF_SIGNATURE = "ef:signature";
	private static final String TITLE = "title";
	private String description, id, name;
	private Credentials[] credentials = new Credentials[0];

	/**
	 * The description comes from the login's title attribute; credentials keep the document order
	 * of ef:signature elements anywhere below it, and a login without any yields an empty array
	 * rather than null.
	 */
	Authority(String id, String name, Element login) {
		this(id, name);
		setDescription(login.getAttribute(TITLE));
		NodeList nl = login.getElementsByTagName(EF_SIGNATURE);
		int size = nl.getLength();
		if (size>0) {
			credentials = new Credentials[size];
			for (int i=0; i<size; i++) {
				credentials[i] = new Credentials((Element)nl.item(i));
			}
		} else {
			credentials = new Credentials[0];
		}
		setCredentials(credentials);		
	}

	Authority(String id, String name) {
		this();
		setId(id);
		setName(name);
	}

	/**
	 * Strings start empty rather than null, so the getters return "" until set.
	 */
	public Authority() {
		super();
		description = "";
		id = "";
		name = "";
	}

	public Credentials[] getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials[] credentials) {
		this.credentials = credentials;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads and writes the stored array directly; an index outside its length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Credentials getCredentials(int i) {
		return credentials[i];
	}

	public void setCredentials(int i, Credentials value) {
		credentials[i] = value;
	}
}
