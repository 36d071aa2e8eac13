package com.raldanor.timing;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.owasp.encoder.Encode;

/**
 * Represent a timing sample captured through an aspect
 */
@SuppressWarnings("unused")
public final class TimingSample implements Serializable, Iterable<TimingSample> {

    private static final long serialVersionUID = -8769735736352980589L;

    private final List<TimingSample> sampleList = new ArrayList<>();
    
    private long elapsedTime;
    private String tag;
    private String message;

    /**
     * Create a {@link TimingSample}. The message could contain
     * additional information captured by the implementation.
     * 
     * @param elapsedTime the elapsed time (in milliseconds) for this sample
     * 
     * @param tag the sample tag
     * 
     * @param message the sample message
     */
    TimingSample(long elapsedTime, //
            String tag, String message) {
        this.elapsedTime = elapsedTime;
        this.tag = tag;
        this.message = message;
    }
    
    /**
     * Create an empty {@link TimingSample}.
     */
    public TimingSample() {
    }

    @Override
    public String toString() {
        // Tag and message are XML-escaped. The message element is left out when Utils.isVoid
        // reports the message void. Elapsed time is in milliseconds. Example:
        // <sample><tag>A</tag><elapsed>5</elapsed><sample>…</sample></sample>.
        final StringBuilder builder = new StringBuilder("<sample>");
        builder.append("<tag>")
                .append(Encode.forXmlContent(tag)) //
                .append("</tag>");
        builder.append("<elapsed>")
                .append(elapsedTime) //
                .append("</elapsed>");
        if (!Utils.isVoid(message)) {
            builder.append("<message>")
                    .append(Encode.forXmlContent(message)) //
                    .append("</message>");
        }

        for (final TimingSample ts : sampleList) {
            builder.append(ts);
        }

        builder.append("</sample>");
        return builder.toString();
    }

    @Override
    public Iterator<TimingSample> iterator() {
        // Returns the backing list's iterator, so calling remove on it changes this sample's
        // children.
        return sampleList.iterator();
    }

    void add(TimingSample sample) {
        sampleList.add(sample);
    }

    int size() {
        return sampleList.size();
    }

    /**
     * @param elapsedTime the elapsedTime to set
     */
    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * @return the elapsedTime
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
