/*
 * Records one profiled run: an id, the URI, the user, the start and elapsed times, rmiTime and a
 * forest of TimingSamples. push and pop keep a stack of open samples. A sample pushed while the
 * stack is empty becomes a root; otherwise it becomes a child of the sample on top. start must
 * come before stop, and stop returns the whole run as XML through toString.
 */
package com.raldanor.timing;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import org.owasp.encoder.Encode;

/**
 * Class models timing statistics.
 */
public final class TimingStatistics implements Serializable {

    /** Date format for statistics. */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ");

    /** Stack with current samples. */
    private final Deque<TimingSample> sampleStack = new ArrayDeque<TimingSample>();

    /** unique id for statistics. */
    private final long id;

    /** Current user. */
    private String user;

    /** URI. */
    private final String uri;

    /** Current time used to compute stats. */
    private long startTime = -1;

    /** Elapsed time for the current timing statistics. */
    private long elapsedTime = -1;

    /** Date. */
    private Date date;

    /** Root samples. */
    private final Set<TimingSample> rootSamples = new LinkedHashSet<TimingSample>();

    /** RMI time. */
    private long rmiTime = 0;

    public TimingStatistics(final String uri) {
        this.uri = uri;
        id = System.nanoTime();
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Gather statistics.
     * 
     * @pre start() has been already invoked
     */
    public String stop(final String user) {
        this.user = user;

        elapsedTime = System.currentTimeMillis() - startTime;

        return toString();
    }

    public void push(final TimingSample sample) {
        // The first sample pushed while no sample is open starts a new root; later ones nest under
        // whichever sample is on top. For example, pushing A, B, popping B, then pushing C gives
        // root A with children B and C.
        if (sampleStack.isEmpty()) {
            rootSamples.add(sample);
        } else {
            final TimingSample parent = sampleStack.peek();
            parent.add(sample);
        }

        sampleStack.push(sample);
    }

    public TimingSample pop() {
        // Calls must balance push; popping an empty stack throws NoSuchElementException.
        return sampleStack.pop();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("<timing>");

        b.append("<id>").append(id).append("</id>");
        b.append("<date>").append(Encode.forXmlContent(getFormattedDate()))
                .append("</date>");
        b.append("<uri>").append(Encode.forXmlContent(uri)).append("</uri>");
        b.append("<user>").append(Encode.forXmlContent(user)).append("</user>");
        b.append("<rmitime>").append(getRmiTime()).append("</rmitime>");
        b.append("<time>").append(getElapsedTime()).append("</time>");
        addSamples(b);
        b.append("</timing>");

        return b.toString();
    }

    /**
     * Add samples to string buffer.
     */
    private void addSamples(final StringBuilder b) {
        // No samples element is written when nothing was traced.
        if (rootSamples.isEmpty()) {
            return;
        }

        b.append("<samples>");
        for (TimingSample sample : rootSamples) {
            b.append(sample);
        }
        b.append("</samples>");
    }

    /**
     * Synchronized due to DateFormat is not thread safe.
     * 
     * @return the formatted date for these statistics
     */
    private String getFormattedDate() {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(getDate());
        }
    }

    long getId() {
        return id;
    }

    long getElapsedTime() {
        return elapsedTime;
    }

    Date getDate() {
        // The date is built from startTime on first use and then cached.
        if (date == null) {
            date = new Date(startTime);
        }

        return date;
    }

    Set<TimingSample> samples() {
        return rootSamples;
    }

    public long getRmiTime() {
        return rmiTime;
    }

    public void setRmiTime(long rmiTime) {
        this.rmiTime = rmiTime;
    }
}
