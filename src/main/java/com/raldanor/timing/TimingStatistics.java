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
 * Timing statistics, it internally uses a stack to hold
 * all sub-invocations. It gives the possibility to compute
 * nested locations times.
 * 
 * The sample locations must be instrumented somehow.
 * An implementation based on AOP could be used (e.g. around advices 
 * with a target annotation) in this way the implementation is 
 * also decoupled from the application domain code.
 */
public final class TimingStatistics implements Serializable {

    private static final long serialVersionUID = 5214689542133642578L;

    /**
     * This formatter produces a timestamp with a numeric zone offset. The pattern is shared, so
     * access is synchronized in getFormattedDate.
     */
    private static final DateFormat DATE_FORMAT = //
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Holds the samples that are currently open. The innermost one is on top.
     */
    private final Deque<TimingSample> sampleStack = new ArrayDeque<>();
    /**
     * Top-level samples in insertion order. TimingSample does not override equals, so the set
     * compares by identity and pushing the same root instance twice lists it once.
     */
    private final Set<TimingSample> rootSamples = new LinkedHashSet<>();

    private final String uri;
    private final long id;

    private String user;
    /**
     * -1 until start() or stop() is called.
     */
    private long startTime = -1;
    private long elapsedTime = -1;
    
    /**
     * Both stay 0 unless set, for example when no remote call happened.
     */
    private long rmiTime = 0;
    private long agentTime = 0;
    
    private Date date;

    /**
     * Constructor.
     * 
     * @param uri the uri referred by this sample
     */
    public TimingStatistics(String uri) {
        this.uri = uri;
        // Taken from System.nanoTime, which is not a wall-clock value and is not guaranteed to be
        // unique across JVMs.
        this.id = System.nanoTime();
    }

    /**
     * Start a new measurement session.
     */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Stop this measurement session.
     * 
     * After calling this the {@link #toString} contains
     * all the information captured by the measurement session.
     * 
     * @param user the user for this session
     * 
     * @return a formatted string obtained from {@link #toString}
     */
    public String stop(String user) {
        this.user = user;
        // Measured from start(). Without a prior start, startTime is -1 and the result is
        // meaningless.
        elapsedTime = System.currentTimeMillis() - startTime;
        return this.toString();
    }

    /**
     * To be called when a new location is entered during a measurement session.
     * 
     * @param sample a {@link TimingSample} to be tracked
     */
    public void push(TimingSample sample) {
        // With no open sample, this one becomes a root; otherwise it becomes a child of the
        // innermost open sample. Either way it then becomes the innermost.
        if (sampleStack.isEmpty()) {
            rootSamples.add(sample);
        } else {
            sampleStack.peek().add(sample);
        }
        sampleStack.push(sample);
    }

    /**
     * To be called when a location is exited.
     * 
     * @return the {@link TimingSample} popped from internal stack
     */
    public TimingSample pop() {
        // Throws NoSuchElementException when nothing is open. The popped sample stays in the tree.
        return sampleStack.pop();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("<timing>");

        builder.append("<id>")
                .append(id) //
                .append("</id>");

        builder.append("<date>")
                .append(Encode.forXmlContent(getFormattedDate())) //
                .append("</date>");

        builder.append("<uri>")
                .append(Encode.forXmlContent(uri)) //
                .append("</uri>");

        builder.append("<user>")
                .append(Encode.forXmlContent(user)) //
                .append("</user>");

        builder.append("<rmi-time>")
                .append(getRmiTime()) //
                .append("</rmi-time>");

        builder.append("<agent-time>")
                .append(getAgentTime()) //
                .append("</agent-time>");

        builder.append("<total-time>")
                .append(getElapsedTime()) //
                .append("</total-time>");
        
        addSamples(builder);

        builder.append("</timing>");

        return builder.toString();
    }

    private void addSamples(StringBuilder builder) {
        if (!rootSamples.isEmpty()) {
            builder.append("<samples>");
            for (final TimingSample sample : rootSamples) {
                builder.append(sample);
            }
            builder.append("</samples>");
        }
    }

    private String getFormattedDate() {
        // the formatter is shared by all instances and is not thread-safe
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
        // Computed lazily from startTime and then cached. If start was never called, this is 1 ms
        // before the epoch.
        if (date == null) {
            date = new Date(startTime);
        }
        return date;
    }

    /**
     * Returns the live set, not a copy.
     */
    Set<TimingSample> samples() {
        return rootSamples;
    }

    /**
     * @param rmiMiliseconds the rmiMiliseconds to set
     */
    public void setRmiTime(long rmiMiliseconds) {
        this.rmiTime = rmiMiliseconds;
    }

    /**
     * @return the rmiMiliseconds
     */
    public long getRmiTime() {
        return rmiTime;
    }

    /**
     * @param agentMiliseconds the agentMiliseconds to set
     */
    public void setAgentTime(long agentMiliseconds) {
        this.agentTime = agentMiliseconds;
    }

    /**
     * @return the agentMiliseconds
     */
    public long getAgentTime() {
        return agentTime;
    }
}
