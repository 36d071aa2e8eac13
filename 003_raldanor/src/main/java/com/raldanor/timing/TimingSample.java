/*
 * Holds one timed call as a node in a tree: its tag, its message, its elapsed milliseconds and its
 * child samples in the order they were added. TimingStatistics adds children through add while
 * nested calls are pushed. toString writes the node and, recursively, every child as XML.
 */
package com.raldanor.timing;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.owasp.encoder.Encode;

/**
 * Class models a timing statistics sample.
 */
public final class TimingSample implements Serializable,
        Iterable<TimingSample> {

    /** sample elapsed time. */
    private long elapsedTime;

    /** Sample tag. */
    private String tag;

    /** Sample message. */
    private String message;

    /** list of sub-samples. */
    private final List<TimingSample> sampleList = new ArrayList<TimingSample>();

    /**
     * Package-private constructor that sets all three fields at once; the public no-argument one
     * leaves them to the setters.
     */
    TimingSample(long elapsedTime, final String tag, final String message) {
        this.elapsedTime = elapsedTime;
        this.tag = tag;
        this.message = message;
    }

    public TimingSample() {
        // nothing to do...
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return this sample as an XML.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("<sample>");

        // append data
        b.append("<tag>").append(Encode.forXmlContent(tag)).append("</tag>");
        b.append("<elapsed>").append(elapsedTime).append("</elapsed>");
        // The message element is left out when Utils.isVoid reports the message void; the tag
        // element is always written.
        if (!Utils.isVoid(message)) {
            b.append("<message>").append(Encode.forXmlContent(message))
                    .append("</message>");
        }

        // children samples
        for (TimingSample ts : sampleList) {
            // Appending a child calls its toString, so the whole subtree is written in depth-first
            // order.
            b.append(ts);
        }

        // close sample
        b.append("</sample>");

        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<TimingSample> iterator() {
        // Iteration covers only the direct children, not deeper descendants.
        return sampleList.iterator();
    }

    /**
     * Add a sub-sample.
     */
    void add(TimingSample sample) {
        sampleList.add(sample);
    }
}
