/*
 * A bean for one credential. It has a public no-argument constructor and setters for bean-style
 * construction, and a package-private constructor that fills it from a login form's ef:signature
 * element. All four properties are plain strings that any caller may change after construction.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One credential of an authority: its name, a description for the user, its input type and its
 * value. Clients send credentials with a value to authenticate; an authority describes the ones
 * it asks for, read from the ef:signature elements of its login form.
 */
public class Credentials implements Serializable {

    private static final long serialVersionUID = 2893419702738161527L;

    /**
     * All four fields stay null after the no-argument constructor until their setters run.
     */
    private String name;
    private String description;
    private String type;
    private String value;

    public Credentials() {
    }

    /**
     * Reads an ef:signature element: its id is the name, its label the description, its type the
     * type and its value attribute, if any, the value. A missing attribute gives "".
     *
     * @param signature
     *            the ef:signature element of a login form
     */
    Credentials(Element signature) {
        // The attribute strings are copied into the object once, so later changes to the element
        // do not reach it.
        this.name = signature.getAttribute("id");
        this.description = signature.getAttribute("label");
        this.type = signature.getAttribute("type");
        this.value = signature.getAttribute("value");
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
