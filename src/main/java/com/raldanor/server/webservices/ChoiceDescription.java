/*
 * Holds an immutable value and label plus a mutable flag for the default state. The constructor is
 * package-private, so instances come only from this package.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * One choice of a list, radio or boolean option: the value it gives, its label and whether it is
 * selected by default.
 */
public class ChoiceDescription implements Serializable {

    private static final long serialVersionUID = 6480117264539950112L;

    private final String value;
    private final String label;
    /**
     * The flag starts false; only setSelected marks a choice as selected by default.
     */
    private boolean selected;

    ChoiceDescription(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
