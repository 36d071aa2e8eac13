/*
 * Builds a ScriptService and passes it an AgentProcess whose output starts with the service's
 * unique ID on its own line, then checks where the remaining text lands. Exit code 0 sends the
 * text to standard output. Any other code sends it to standard error and keeps that code. Each
 * line ends with a newline.
 */
package com.raldanor.common.io;

import static org.junit.Assert.assertEquals;

import com.raldanor.common.User;
import com.raldanor.server.services.ScriptService;

import java.util.Collections;

import org.junit.Test;

/** A result handed to a service as the process that made it, as the scriptlet branch does. */
public class AgentProcessTest {

    private static ScriptService update(final String text, final int code) {
        final ScriptService service = new ScriptService("//a/s", null, Collections.<String, String>emptyMap(), new User("alice"));
        service.update(new AgentProcess(service.getUniqueID() + "\n" + text, code));
        return service;
    }

    @Test
    public void aSuccessIsTheStandardOutput() {
        final ScriptService service = update("<done/>", 0);
        assertEquals("<done/>\n", service.getStdout());
        assertEquals("", service.getStderr());
        assertEquals(0, service.exitCode());
    }

    @Test
    public void aFailureIsTheStandardErrorWithItsCode() {
        final ScriptService service = update("broken", 3);
        assertEquals("", service.getStdout());
        assertEquals("broken\n", service.getStderr());
        assertEquals(3, service.exitCode());
    }
}
