/*
 * Holds the state of one service call: its URI, attributes, the environment its script runs with,
 * the user, the agent, and the results of the run. update takes a finished process and fills the
 * output buffers and exit code, reading standard error on a second thread while standard output is
 * read on the calling one. The unique id made at construction is both an environment variable and
 * the marker at which standard error is divided into a profile part and a script part. Subclasses
 * see the three buffers directly.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.common.io.RaldaNorFilterReader;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.JAXPParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Base of the services: URI, environment, attributes, user, and the results of the script run
 * for the service (standard output, standard error, exit code).
 * <p>
 * The script's output is split by the service's unique id: the agent prints it as a line on both
 * streams before the script proper, so what comes before it (a login profile's noise) is kept
 * apart from what the script writes.
 */
public abstract class BaseService implements Service {

    /**
     * Services are serialisable; the buffers and maps go with them.
     */
    private static final long serialVersionUID = 1L;

    /** Environment key of the unique id. */
    private static final String UNIQUE_ID = "unique_id";

    /** What the script wrote on its standard output. */
    protected StringBuilder stdoutBuffer = new StringBuilder();

    /** What the script wrote on its standard error. */
    protected StringBuilder stderrBuffer = new StringBuilder();

    /** What was written on standard error before the script started. */
    protected StringBuilder profileStderrBuffer = new StringBuilder();

    /**
     * Free-form values keyed by name; a null name or value is accepted by HashMap.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Insertion order is kept, so unique_id, set in the constructor, always comes first in the
     * environment.
     */
    private final Map<String, String> environment = new LinkedHashMap<String, String>();
    private final String uniqueID;
    private String uri;
    private User user;
    private AgentInfo agentInfo;
    private int code;
    private boolean error;

    /**
     * Creates a service with a fresh unique id, also set in the environment as
     * <code>unique_id</code>.
     */
    protected BaseService() {
        // A random UUID, so each service instance has a distinct marker for splitting its output.
        this.uniqueID = UUID.randomUUID().toString();
        setEnv(UNIQUE_ID, uniqueID);
    }

    /** {@inheritDoc} */
    public Object getAttribute(final String name) {
        return attributes.get(name);
    }

    /** {@inheritDoc} */
    public void setAttribute(final String name, final Object value) {
        attributes.put(name, value);
    }

    /** {@inheritDoc} */
    public void removeAttribute(final String name) {
        attributes.remove(name);
    }

    /** {@inheritDoc} */
    public String URI() {
        return uri;
    }

    /**
     * @param uri the service URI, <code>//SDF/ID</code>
     */
    public void setURI(final String uri) {
        this.uri = uri;
    }

    /**
     * Returns a variable of the service environment, as set by {@link #setEnv(String, String)}.
     *
     * @param key the variable name
     * @return its value, or <code>null</code>
     */
    public String getProperty(final String key) {
        return environment.get(key);
    }

    /**
     * Sets a variable of the environment the service's script runs with.
     *
     * @param key the variable name
     * @param value its value; <code>null</code> removes the variable
     */
    public void setEnv(final String key, final String value) {
        // Removing on null means a variable is either absent or has a value, never a null one.
        if (value == null) {
            environment.remove(key);
        } else {
            environment.put(key, value);
        }
    }

    /**
     * @return a copy of the service environment
     */
    public Map<String, String> getEnvironment() {
        // A copy, so callers cannot change the environment except through setEnv.
        return new LinkedHashMap<String, String>(environment);
    }

    /** {@inheritDoc} */
    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    /**
     * @param agentInfo the agent to run on; <code>null</code> for the local agent
     */
    public void setAgentInfo(final AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    /**
     * @return the unique id of this service
     */
    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * @return the user the service runs for, or <code>null</code>
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the user and, for a user, the <code>EF_USER</code> variable.
     *
     * @param user the user the service runs for
     */
    protected void setUser(final User user) {
        this.user = user;
        // A null user leaves any earlier EF_USER value in place.
        if (user != null) {
            setEnv("EF_USER", user.getUsername());
        }
    }

    /**
     * @param code the exit code
     */
    public void setCode(final int code) {
        this.code = code;
    }

    /**
     * @return the exit code
     */
    public int exitCode() {
        return code;
    }

    /**
     * @param error <code>true</code> when the service failed
     */
    public void setError(final boolean error) {
        this.error = error;
    }

    /**
     * @return <code>true</code> when the script wrote on its standard output
     */
    public boolean isThereStdout() {
        // The null check guards a subclass that sets a buffer to null.
        return (stdoutBuffer != null) && (stdoutBuffer.length() > 0);
    }

    /**
     * @return <code>true</code> when the script (not the profile before it) wrote on its standard
     *         error
     */
    public boolean isThereApplicationStderr() {
        return (stderrBuffer != null) && (stderrBuffer.length() > 0);
    }

    /**
     * Reads the results of the process that ran the service's script: standard output, standard
     * error (split at the unique id into profile and script parts) and exit code. The process is
     * destroyed afterwards.
     *
     * @param process the process running the script
     */
    public void update(final Process process) {
        // Buffers are replaced, not cleared, before reading, so a second update starts from empty
        // output.
        try {
            // nothing is written to the script
            process.getOutputStream().close();

            // standard error is read beside standard output, so the script never waits on a full pipe
            profileStderrBuffer = new StringBuilder();
            // Both error buffers are assigned before the thread starts, so the task writes into
            // these new builders.
            stderrBuffer = new StringBuilder();
            // The same reader is drained twice: first into the profile buffer, then, after
            // setReadPreceding(false), into the script's own error buffer.
            final FutureTask<Void> errors = new FutureTask<Void>(() -> {
                try (final RaldaNorFilterReader err = new RaldaNorFilterReader(new InputStreamReader(
                        process.getErrorStream(), Utils.getPlatformCharset()), getUniqueID(), true)) {
                    drainTo(err, profileStderrBuffer);
                    err.setReadPreceding(false);
                    drainTo(err, stderrBuffer);
                }
                return null;
            });
            // Runs on a separate thread so that both pipes are emptied at once.
            new Thread(errors).start();

            // Standard output is read on the calling thread until its end, while the error task
            // runs.
            stdoutBuffer = new StringBuilder();
            try (final BufferedReader std = new RaldaNorFilterReader(new InputStreamReader(
                    process.getInputStream(), Utils.getPlatformCharset()), getUniqueID())) {
                drainTo(std, stdoutBuffer);
            }
            // get waits for the error task and makes its buffer writes visible here; a failure
            // inside it arrives as the ExecutionException below.
            errors.get();

            // Reached only after both streams end, so waitFor collects the exit code of a process
            // whose output is fully read. On any exception below, the exit code keeps its earlier
            // value (0 if never set).
            setCode(process.waitFor());
        } catch (final ExecutionException ee) {
            if (getLog().isErrorEnabled()) {
                // The task's own exception is logged, not the wrapper.
                getLog().error("reading the standard error of (" + URI() + ")", ee.getCause());
            }
            setError(true);
        } catch (final IOException ioe) {
            if (getLog().isErrorEnabled()) {
                getLog().error("reading the results of (" + URI() + ")", ioe);
            }
            setError(true);
        } catch (final InterruptedException ie) {
            if (getLog().isErrorEnabled()) {
                getLog().error("interrupted while waiting for (" + URI() + ")", ie);
            }
            setError(true);
            // Restores the interrupt flag that waitFor or get cleared, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, including after a failed read.
            process.destroy();
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("(" + URI() + ") exit code (" + exitCode() + ") stdout (" + stdoutBuffer
                    + ") stderr (" + stderrBuffer + ")");
        }
    }

    /**
     * Appends what the reader gives, line by line, to the buffer.
     *
     * @param reader the reader to drain
     * @param buffer where the lines go, each ended by a new line
     * @throws IOException when reading fails
     */
    protected void drainTo(final Reader reader, final StringBuilder buffer) throws IOException {
        // An existing BufferedReader is used as is, so its buffered data is not split across two
        // wrappers.
        final BufferedReader lines = (reader instanceof BufferedReader) ? (BufferedReader) reader
                : new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            // readLine drops the line ending, so "a\r\nb" is stored as "a\nb\n": every line,
            // including the last, ends with a single '\n'.
            buffer.append(line).append('\n');
        }
    }

    /**
     * @return the parser of the server, or a namespace-aware one where none is registered (agent)
     */
    public DocParser getParser() {
        final DocParser parser = Utils.locate(DocParser.class);
        // A new JAXPParser is made on each call when none is located.
        return (parser != null) ? parser : new JAXPParser();
    }

    /**
     * @return the log of the service class
     */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }

    @Override
    public String toString() {
        // Shows the concrete service class and its URI, which may be null before setURI.
        return getClass().getSimpleName() + " (" + uri + ")";
    }
}
