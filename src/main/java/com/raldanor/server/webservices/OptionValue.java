/*
 * A mutable bean for one option a client sets. The no-argument constructor and setters allow
 * bean-style filling. WSUtils.toString logs it showing only the id and the number of values.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * The value a client gives to an option of a service: the option id, its values and whether they
 * name attachments.
 */
public class OptionValue implements Serializable {

    private static final long serialVersionUID = -5064371903342867210L;

    private String id;
    /**
     * Starts empty, not null, so an option whose values were not given has none.
     */
    private String[] values = new String[0];
    /**
     * The flag is false by default, so the values are plain values unless the client marks them as
     * attachments.
     */
    private boolean attachment;

    public OptionValue() {
    }

    /**
     * @param id
     *            the option id
     * @param values
     *            its values
     * @param attachment
     *            true when the values name attachments
     */
    public OptionValue(String id, String[] values, boolean attachment) {
        this.id = id;
        // The caller's array is kept by reference, so later changes to it show through getValues;
        // setValues does the same.
        this.values = values;
        this.attachment = attachment;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String[] getValues() {
        return this.values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public boolean isAttachment() {
        return this.attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }
}
