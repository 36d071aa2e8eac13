/*
 * Runs SpoolerDumper and SpoolerPurger as separate Java processes against a two-spooler repository
 * that is built fresh in a temporary folder for each test. The tests check the exit codes, the
 * printed text and the files the purger writes. run builds the child command line from the current
 * JVM and class path, and drain collects each output stream. Each test reads the returned array by
 * position: 0 is the exit code, 1 is standard output and 2 is standard error.
 */
package com.raldanor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldanor.common.service.Spooler;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;
import com.raldanor.server.spoolers.TwoSpoolers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both tools through their main in a child JVM (SpoolerDumper always calls System.exit; the
 * child also shows that SpoolerPurger exits by itself).
 */
public class SpoolerToolsTest {

    /**
     * TemporaryFolder gives every test a new empty root and deletes it afterwards, so one test's
     * fixture and purge output never reach another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TwoSpoolers fixture;

    @Before
    public void setUp() throws Exception {
        // The rule wraps the @Before methods, so the root folder already exists when the fixture
        // writes its repository into it.
        fixture = new TwoSpoolers(tmp.getRoot());
    }

    /** @return exit code, standard output, standard error */
    private static String[] run(final String tool, final String... args) throws Exception {
        // The child uses the same java executable. Its class path falls back to java.class.path
        // when the Surefire property is absent, for example when the test is run from an IDE.
        final List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "com.raldanor.tools." + tool));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).start();
        // Closing the child's standard input gives it end of input at once, so nothing it reads
        // can wait on the test.
        process.getOutputStream().close();
        // Each drain reads until the child closes that stream, and waitFor comes after both reads.
        // Index 0 is therefore the final exit status as text, for example "0".
        final String err = drain(process.getErrorStream());
        final String out = drain(process.getInputStream());
        return new String[] { String.valueOf(process.waitFor()), out, err };
    }

    private static String drain(final InputStream in) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // read returns -1 at end of stream and otherwise at least one byte for this non-empty
        // buffer, so n > 0 ends the loop exactly at end of input.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    public void dumperPrintsTheReportOfEveryRepositoryFile() throws Exception {
        // Given a directory, the dumper reports every spooler file in it, which is why both bob's
        // and alice's reports are expected below.
        final String[] result = run("SpoolerDumper", fixture.repositoryDir.getPath());
        // stderr is the failure message, so a nonzero exit shows what the child printed.
        assertEquals(result[2], "0", result[0]);
        final String out = result[1];
        assertTrue(out, out.contains("Dumping '" + fixture.fileOf(fixture.bob) + "' contents\n"
                + "    GENERAL INFORMATION\n        Name is 'results'\n        Owner is 'bob'\n"
                + "        Type is 'data'\n        Working directory is '"
                + fixture.bob.getWorkingDirectory() + "'\n    DATES\n"));
        // %tc formats with the default locale and time zone, so this matches only while the child
        // has the same defaults as this JVM.
        assertTrue(out, out.contains(String.format("        Created on '%tc'\n", fixture.alice.creationTime())));
        assertTrue(out, out.contains("        Can live? true\n    AGENT INFORMATION\n"
                + "        Agent name is 'remote1'\n        Agent SDF is '/sdf/agents.xml'\n"
                + "        Agent authority is 'system'\n        Agent location is 'rmi://agenthost:1099'\n"
                + "    METADATA\n        EF_SPOOLER_TYPE is 'data'\n        project is 'apollo'\n"));
        assertTrue(out, out.contains("Owner is 'alice'"));
        // Without -v the GUESTS section is left out.
        assertFalse(out, out.contains("GUESTS"));
    }

    @Test
    public void verboseDumpAddsUserGuestsAndSerialVersionUIDs() throws Exception {
        // A single file path is dumped with -v. The check that "alice" is absent shows that only
        // the named file is reported.
        final String[] result = run("SpoolerDumper", "-v", fixture.fileOf(fixture.bob).getPath());
        assertEquals(result[2], "0", result[0]);
        final String out = result[1];
        assertTrue(out, out.contains("    USER\n        User is 'bob'\n    GUESTS\n"));
        assertTrue(out, out.contains("        carol for groups 'team' \n            email = 'carol@example.com'\n"));
        assertTrue(out, out.contains("        dave for groups <none>\n"));
        assertTrue(out, out.contains("    OTHER\n"));
        assertTrue(out, out.contains("        com.raldanor.common.User = '4140949133758257500'\n"));
        assertTrue(out, out.contains("        com.raldanor.server.spoolers.SpoolerGuest = '1'\n"));
        assertFalse(out, out.contains("alice"));
    }

    @Test
    public void toolsGivenWrongArgumentsPrintUsageAndExit1() throws Exception {
        // -v with no path is rejected. The dumper prints its usage to standard output, while the
        // purger, given only one path, prints its usage to standard error. Both exit 1.
        final String[] dumper = run("SpoolerDumper", "-v");
        assertEquals("1", dumper[0]);
        assertTrue(dumper[1].startsWith("Usage: SpoolerDumper [-v]"));
        final String[] purger = run("SpoolerPurger", fixture.repositoryDir.getPath());
        assertEquals("1", purger[0]);
        assertTrue(purger[2].contains("Usage: java com.raldanor.tools.SpoolerPurger"));
    }

    @Test
    public void purgerWritesOnlySpoolersWithSessionSettingsPurged() throws Exception {
        final File purged = new File(tmp.getRoot(), "purged");
        // The purger takes a source and a target directory, and on success prints nothing to
        // standard output.
        final String[] result = run("SpoolerPurger", fixture.repositoryDir.getPath(), purged.getPath());
        assertEquals(result[2], "0", result[0]);
        assertEquals("", result[1]);
        // Only alice's spooler is written to the target, as one entry named by her URI.
        assertEquals(Arrays.asList(fixture.alice.getURI()), Arrays.asList(purged.list()));

        // Reading the copy back through a repository on the target shows it still loads, with name
        // and working directory kept and session settings emptied.
        final Spooler alice = new DefaultSpoolerRepository(purged, new DefaultSpoolerFactory(purged))
                .getSpooler(fixture.alice.getURI());
        assertEquals("scratch", alice.getName());
        assertEquals(fixture.alice.getWorkingDirectory(), alice.getWorkingDirectory());
        assertTrue(alice.getUser().getSessionSettings().isEmpty());
        // the source repository is left as it was
        final Spooler original = new DefaultSpoolerRepository(fixture.repositoryDir, new DefaultSpoolerFactory(null))
                .getSpooler(fixture.alice.getURI());
        // The source copy still holds its one session setting, so the purger changed only what it
        // wrote.
        assertEquals(1, original.getUser().getSessionSettings().size());
    }
}
