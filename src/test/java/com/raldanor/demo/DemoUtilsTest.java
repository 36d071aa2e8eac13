/*
 * Tests DemoUtils against the demo plugin of the sample EF_ROOT tree from TestServer, and against
 * one SDF built in a temporary folder. getServiceSource must return the markup of a named service
 * together with the services nested in it, and an empty string for an unknown id. Entities written
 * as $(EF_ROOT) paths must resolve against the root that is passed in. getScriptSource must return
 * a script's exact text, and null for names that climb out of the plugin's bin directory.
 * generateCodeBlock must escape its text inside a pre element for the given brush.
 */
package com.raldanor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldanor.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The demo helpers on the demo plugin of the sample EF_ROOT.
 */
public class DemoUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String EF_ROOT = TestServer.EF_ROOT.getPath();
    private static final String SDF = new File(TestServer.EF_ROOT, "plugins/demo/WEBAPP/com.raldanor.demo.xml").getPath();

    @Test
    public void serviceSourceHoldsTheServiceAndTheServicesItEmbeds() throws Exception {
        final String source = DemoUtils.getServiceSource(SDF, EF_ROOT, "hello");
        assertTrue(source, source.startsWith("<ef:service"));
        assertTrue(source, source.contains("id=\"hello\""));
        assertTrue(source, source.contains("plugins/demo/bin/hello.sh"));
        assertTrue(source, source.contains("id=\"hello.about\""));
        // An id that matches no service gives an empty string, not null.
        assertEquals("", DemoUtils.getServiceSource(SDF, EF_ROOT, "none"));
    }

    @Test
    public void entitiesResolveUnderTheRootWhateverItsName() throws Exception {
        // The dollar sign in the folder name puts a substitution marker character inside the root
        // path itself, and that path must still come through unchanged.
        final File root = folder.newFolder("ef$root");
        Files.write(new File(root, "part.xml").toPath(),
                "<ef:service id='part'><ef:name>Part</ef:name></ef:service>".getBytes(StandardCharsets.UTF_8));
        final File sdf = new File(root, "a.xml");
        Files.write(sdf.toPath(), ("<!DOCTYPE ef:agent [<!ENTITY part SYSTEM '$(EF_ROOT)/part.xml'>]>"
                + "<ef:agent xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='a'>&part;</ef:agent>")
                .getBytes(StandardCharsets.UTF_8));
        // The root passed here, not TestServer's, is what $(EF_ROOT) in the entity must expand to.
        final String source = DemoUtils.getServiceSource(sdf.getPath(), root.getPath(), "part");
        assertTrue(source, source.contains("<ef:name>Part</ef:name>"));
    }

    @Test
    public void scriptSourceIsAnExecutableScriptOfTheDemoPlugin() throws Exception {
        final String script = DemoUtils.getScriptSource(EF_ROOT, "hello.sh");
        assertEquals(new String(Files.readAllBytes(new File(TestServer.EF_ROOT, "plugins/demo/bin/hello.sh").toPath()),
                StandardCharsets.UTF_8), script);
        assertTrue(script.startsWith("#!/bin/sh"));
        // Both names escape plugins/demo/bin, one into another plugin and one into the plugin's
        // own WEBAPP folder, so each must give null rather than the file's text.
        assertNull(DemoUtils.getScriptSource(EF_ROOT, "../../admin/bin/self-checks.sh"));
        assertNull(DemoUtils.getScriptSource(EF_ROOT, "../WEBAPP/com.raldanor.demo.xml"));
    }

    @Test
    public void codeBlockEscapesTheSource() {
        // Each of <, > and & becomes its entity, and the brush name goes into the class attribute.
        assertEquals("<pre class='brush: bash'>if [ 1 &lt; 2 ] &amp;&amp; echo &gt; x</pre>",
                DemoUtils.generateCodeBlock("if [ 1 < 2 ] && echo > x", "bash"));
        // A null source gives an empty string, not an empty pre element.
        assertEquals("", DemoUtils.generateCodeBlock(null, "bash"));
    }
}
