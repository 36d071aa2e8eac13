/*
 * Test service that stores a URI and a shell command in its COMMAND environment entry, and returns
 * its captured standard output as a string.
 */
package com.raldanor.agent;

import com.raldanor.common.service.BaseService;

/**
 * A script service for the tests: its COMMAND is run with /bin/sh.
 */
public class ScriptService extends BaseService {

    private static final long serialVersionUID = 1L;

    ScriptService(final String uri, final String command) {
        setURI(uri);
        setEnv("COMMAND", command);
    }

    String stdout() {
        return stdoutBuffer.toString();
    }
}
