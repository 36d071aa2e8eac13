/*
 * Wraps one setting's string value in a serializable object; the value is fixed at construction
 * and cannot be changed afterwards.
 */
package com.raldanor.common.utils.xml;

import java.io.Serializable;

/**
 * The value of a user's session setting.
 */
public class SessionValue implements Serializable {

    private static final long serialVersionUID = -4731907365419837621L;

    private final String value;

    /**
     * @param value the setting's value
     */
    public SessionValue(final String value) {
        this.value = value;
    }
}
