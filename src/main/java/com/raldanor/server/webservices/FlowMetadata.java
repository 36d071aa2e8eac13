/*
 * Holds an immutable name and value pair; the package-private constructor means only this package
 * creates instances.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * One metadata entry of a flow, as a name and value pair.
 */
public class FlowMetadata implements Serializable {

    private static final long serialVersionUID = -1430567311541936822L;

    private final String name;
    private final String value;

    FlowMetadata(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
