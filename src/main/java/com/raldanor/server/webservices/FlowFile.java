/*
 * A value object for one file of a flow, with bean-style getters. Equality and hashing use all
 * four fields and the exact runtime class. toString combines the class's simple name with
 * describe(), which subclasses extend, so a subclass prints its own fields as well.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;
import java.util.Objects;

/**
 * A file of a flow: its name, size, last modification time (epoch milliseconds) and the URL that
 * downloads it.
 */
public class FlowFile implements Serializable {

    private static final long serialVersionUID = 7205818935405846930L;

    private String name;
    private long size;
    private long timestamp;
    private String url;

    public FlowFile() {
    }

    FlowFile(final String name, final long size, final long timestamp, final String url) {
        this.name = name;
        this.size = size;
        this.timestamp = timestamp;
        this.url = url;
    }

    /**
     * Copies the file fields of another file, for instance of a FlowEntity, so the copy is a plain
     * FlowFile.
     */
    FlowFile(final FlowFile file) {
        this(file.name, file.size, file.timestamp, file.url);
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * The fields shown by toString; subclasses append their own.
     */
    protected String describe() {
        return "name=" + this.name + ", size=" + this.size + ", timestamp=" + this.timestamp
                + ", url=" + this.url;
    }

    @Override
    public String toString() {
        // getSimpleName lets a subclass print under its own name, e.g. "FlowFile[name=a.txt,
        // size=3, timestamp=0, url=null]".
        return getClass().getSimpleName() + "[" + describe() + "]";
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals, so equal files always hash alike; size and
        // timestamp are boxed by Objects.hash.
        return Objects.hash(this.name, this.size, this.timestamp, this.url);
    }

    /**
     * Equal only to an object of the same class with the same name, size, timestamp and url, so a
     * FlowFile never equals a FlowEntity.
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equals symmetric between FlowFile
        // and its subclasses.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        final FlowFile file = (FlowFile) object;
        return this.size == file.size && this.timestamp == file.timestamp
                && Objects.equals(this.name, file.name) && Objects.equals(this.url, file.url);
    }
}
