/*
 * Presents a fixed string as the output of a process that never runs, served on the stream chosen
 * by the exit code; waiting and exit queries report that code at once.
 */
package com.raldanor.common.io;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AgentProcess extends Process {

    private final InputStream inputStream;
    private final int exitCode;

    /**
     * Defaults the exit code to zero, so the text is read from getInputStream.
     */
    public AgentProcess(String input) {
        this(input, 0);
    }

    public AgentProcess(String input, int exitCode) {
        if (input == null) {
            throw new IllegalArgumentException("Input String cannot be null");
        }
        // One stream is built here and returned on every call, so text read once is consumed for
        // later callers.
        this.inputStream = new BufferedInputStream(org.apache.commons.io.IOUtils.toInputStream(input));
        this.exitCode = exitCode;
    }

    @Override
    public OutputStream getOutputStream() {
        return NullOutputStream.sharedInstance();
    }

    @Override
    public InputStream getInputStream() {
        // A non-zero exit code sends the text to the error stream instead, so exactly one of the
        // two streams holds it.
        return (exitCode == 0 ? inputStream : NullInputStream.sharedInstance());
    }

    @Override
    public InputStream getErrorStream() {
        return (exitCode != 0 ? inputStream : NullInputStream.sharedInstance());
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Returns at once without blocking, because nothing runs.
        return exitCode;
    }

    @Override
    public int exitValue() {
        return exitCode;
    }

    @Override
    public void destroy() {
        // After this, reading the text stream throws an IOException.
        org.apache.commons.io.IOUtils.closeQuietly(inputStream);
    }

}
