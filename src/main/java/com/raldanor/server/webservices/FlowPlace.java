/*
 * Serializable bean pairing a vroot identifier with a display name; FlowManager uses the
 * two-argument constructor, while the no-argument one and the setters serve bean-style
 * construction.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

/**
 * This class represent the place of a flow job.
 * 
 */
public class FlowPlace implements Serializable {

    private static final long serialVersionUID = -582276928325501184L;
    private String vroot;
    private String name;

    public FlowPlace() {
    }

    FlowPlace(String vroot, String name) {
        this.vroot = vroot;
        this.name = name;
    }

    /**
     * The id property reads and writes the vroot field.
     */
    public void setId(String id) {
        this.vroot = id;
    }

    public String getId() {
        return this.vroot;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
