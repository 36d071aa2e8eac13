package com.raldanor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldanor.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The demo helpers on the demo plugin of the sample EF_ROOT.
 */
public class DemoUtilsTest {

    private static final String EF_ROOT = TestServer.EF_ROOT.getPath();
    private static final String SDF = new File(TestServer.EF_ROOT, "plugins/demo/WEBAPP/com.raldanor.demo.xml").getPath();

    @Test
    public void serviceSourceHoldsTheServiceAndTheServicesItEmbeds() throws Exception {
        final String source = DemoUtils.getServiceSource(SDF, EF_ROOT, "hello");
        assertTrue(source, source.startsWith("<ef:service"));
        assertTrue(source, source.contains("id=\"hello\""));
        assertTrue(source, source.contains("plugins/demo/bin/hello.sh"));
        assertTrue(source, source.contains("id=\"hello.about\""));
        assertEquals("", DemoUtils.getServiceSource(SDF, EF_ROOT, "none"));
    }

    @Test
    public void scriptSourceIsAnExecutableScriptOfTheDemoPlugin() throws Exception {
        final String script = DemoUtils.getScriptSource(EF_ROOT, "hello.sh");
        assertEquals(new String(Files.readAllBytes(new File(TestServer.EF_ROOT, "plugins/demo/bin/hello.sh").toPath()),
                StandardCharsets.UTF_8), script);
        assertTrue(script.startsWith("#!/bin/sh"));
        assertNull(DemoUtils.getScriptSource(EF_ROOT, "../../admin/bin/self-checks.sh"));
        assertNull(DemoUtils.getScriptSource(EF_ROOT, "../WEBAPP/com.raldanor.demo.xml"));
    }

    @Test
    public void codeBlockEscapesTheSource() {
        assertEquals("<pre class='brush: bash'>if [ 1 &lt; 2 ] &amp;&amp; echo &gt; x</pre>",
                DemoUtils.generateCodeBlock("if [ 1 < 2 ] && echo > x", "bash"));
        assertEquals("", DemoUtils.generateCodeBlock(null, "bash"));
    }
}
