/*
 * Runs services through RaldaNor.process against one server started for the whole class. The
 * server gets an SDF written to a temporary file with two services. "make" runs a script that
 * writes two files and prints XML. "tags" wraps its xml option inside an ef:tags element, so each
 * test can send spooler and trigger commands as one user and check their effect in the shared
 * SpoolerRepository. Because the server, repository and SDF are shared through static fields, each
 * test makes its own spooler and does not depend on the others' state.
 */
package com.raldanor.server.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldanor.TestServer;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.scheduler.ServiceScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Services run through RaldaNor.process as the container joins it: SDF store, executor, local
 * agent, spooler repository and the post-processor's commands of the sample processor.conf.
 */
public class RaldaNorProcessTest {

    /**
     * A class rule, so the data folder and SDF outlive every test of the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String sdf;
    private static RaldaNor raldaNor;
    private static SpoolerRepository repository;

    @BeforeClass
    public static void start() throws Exception {
        // The server must be started before the Utils.locate calls below, because they resolve
        // from the started container.
        TestServer.start(folder.newFolder("efdata"));
        final File file = folder.newFile("test.xml");
        // The entities decode to > and < when the SDF is parsed, so the shell gets real
        // redirections, and the make script's last echo prints a made element.
        Files.write(file.toPath(), ("<ef:agent xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='test'>"
                + "<ef:service id='make'><ef:name>Make files</ef:name>"
                + "<ef:action id='run' result='text/xml'><ef:script>"
                + "echo one &gt; a.txt; echo second &gt; b.txt; echo '&lt;made&gt;two files&lt;/made&gt;'"
                + "</ef:script></ef:action></ef:service>"
                + "<ef:service id='tags'><ef:spooler ttl='-1'/><ef:option id='xml'/>"
                + "<ef:action id='print' result='text/xml'><ef:script>"
                + "printf '&lt;ef:tags xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"&gt;%s&lt;/ef:tags&gt;' \"$xml\""
                + "</ef:script></ef:action></ef:service>"
                + "</ef:agent>").getBytes(StandardCharsets.UTF_8));
        sdf = file.getPath();
        raldaNor = Utils.locate(RaldaNor.class);
        repository = Utils.locate(SpoolerRepository.class);
    }

    @AfterClass
    public static void stop() {
        TestServer.stop();
    }

    /** Runs the service for a client's request, which the callers put in the context first. */
    private static Element run(final String user, final String file, final String uri, final String... parameters) {
        // The request carries the SDF path, a session for the user holding a new User of that
        // name, and the parameters as alternating name and value strings.
        final HttpServletRequest request = TestServer.request(file, TestServer.session(user, new User(user)), parameters);
        ContextUtils.getContext().setRequest(request);
        // process returns an Object; for these services it is the ef:output or ef:error root that
        // the tests inspect.
        return (Element) raldaNor.process(uri, request, null, true);
    }

    private static Element tags(final String user, final String xml) {
        return run(user, sdf, "//test/tags", "xml", xml);
    }

    /** Runs the make service as alice: the spooler it made. */
    private static Spooler make() {
        final Element output = run("alice", sdf, "//test/make");
        // The id of the output's ef:flow element is the spooler's URI, the key the repository
        // knows it by.
        final Element flow = (Element) output.getElementsByTagName("ef:flow").item(0);
        return repository.getSpooler(flow.getAttribute("id"));
    }

    private static NodeList files(final String user, final Spooler spooler) {
        // The system SDF's show.spooler is run as the given user, so the number of ef:file
        // elements shows what that user may read.
        return run(user, TestServer.SYSTEM_SDF, "//com.raldanor.system/show.spooler", "uri", spooler.getURI())
                .getElementsByTagName("ef:file");
    }

    @Test
    public void aRunKeepsWhatTheScriptWroteInItsSpooler() throws Exception {
        // Each run of make makes a new spooler, so the output checked here and the spooler from
        // make() below come from two separate runs.
        final Element output = run("alice", sdf, "//test/make");
        assertEquals("ef:output", output.getTagName());
        assertEquals("0", output.getAttribute("exit-code"));
        // Because the action's result is text/xml, the script's standard output is read as XML,
        // and its third echo gives this element.
        assertEquals("two files", output.getElementsByTagName("made").item(0).getTextContent());
        final Spooler spooler = make();
        // The owner is the user whose session ran the service, and the name comes from the
        // service's ef:name.
        assertEquals("alice", spooler.getOwnerName());
        assertEquals("Make files", spooler.getName());
        assertEquals("second\n", new String(Files.readAllBytes(new File(spooler.getWorkingDirectory(), "b.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void anUnknownServiceIsAnError() {
        final Element output = run("alice", sdf, "//test/none");
        assertEquals("ef:error", output.getTagName());
        assertEquals("Service not found", output.getElementsByTagName("ef:title").item(0).getTextContent());
    }

    @Test
    public void showSpoolerListsTheFilesToTheOwnerOnly() {
        final Spooler spooler = make();
        final NodeList files = files("alice", spooler);
        final Map<String, String> sizes = new HashMap<String, String>();
        for (int i = 0; i < files.getLength(); i++) {
            sizes.put(((Element) files.item(i)).getAttribute("name"), ((Element) files.item(i)).getAttribute("size"));
        }
        // The sizes are byte counts of the echoed lines, "one\n" is 4 and "second\n" is 7, and the
        // TreeMap sorts the names so the string is stable.
        assertEquals("{a.txt=4, b.txt=7}", new TreeMap<String, String>(sizes).toString());
        // A user other than the owner gets an empty list, not an error element.
        assertEquals(0, files("bob", spooler).getLength());
    }

    @Test
    public void spoolerInfoRenamesForTheOwnerOnly() {
        final Spooler spooler = make();
        final String tag = "<ef:spooler-info uri='" + spooler.getURI() + "' info='%s'/>";
        // The output of bob's attempt is not checked; only the stored name shows that his rename
        // had no effect.
        tags("bob", String.format(tag, "stolen"));
        assertEquals("Make files", repository.getSpooler(spooler.getURI()).getName());
        tags("alice", String.format(tag, "renamed"));
        assertEquals("renamed", repository.getSpooler(spooler.getURI()).getName());
    }

    @Test
    public void guestsSetByTheOwnerMayRead() {
        final Spooler spooler = make();
        final String tag = "<ef:spooler-set-guests uri='" + spooler.getURI() + "'><ef:guest id='%s'/></ef:spooler-set-guests>";
        // Bob cannot grant himself access, so his own set-guests command leaves the file list
        // empty to him.
        tags("bob", String.format(tag, "bob"));
        assertEquals(0, files("bob", spooler).getLength());
        tags("alice", String.format(tag, "bob"));
        // Once the owner names bob as a guest he sees both files, a.txt and b.txt.
        assertEquals(2, files("bob", spooler).getLength());
    }

    @Test
    public void listSpoolersSelectsTheUsersSpoolersByQuery() {
        final Spooler spooler = make();
        tags("alice", "<ef:spooler-info uri='" + spooler.getURI() + "' info='listed'/>");
        final String system = "//com.raldanor.system/list.spoolers.data";
        // Other tests' spoolers share this repository, so the spooler is renamed to a name used
        // only here and selected by that name; maxResults -1 is passed as the query's limit.
        NodeList listed = run("alice", TestServer.SYSTEM_SDF, system, "maxResults", "-1", "filter", "name == \"listed\"")
                .getElementsByTagName("ef:spooler");
        assertEquals(1, listed.getLength());
        assertEquals(spooler.getURI(), ((Element) listed.item(0)).getAttribute("uri"));
        // With an empty filter, carol, who owns no spooler and is no guest, still gets none of
        // alice's or bob's spoolers.
        listed = run("carol", TestServer.SYSTEM_SDF, system, "maxResults", "-1", "filter", "")
                .getElementsByTagName("ef:spooler");
        assertEquals(0, listed.getLength());
    }

    @Test
    public void destroySpoolerRemovesTheOwnersSpoolerAndItsFiles() {
        final Spooler spooler = make();
        final String destroy = "//com.raldanor.system/destroy.spooler";
        // A non-owner gets exactly one ef:error, and the next line shows the working directory
        // survived.
        assertEquals(1, run("bob", TestServer.SYSTEM_SDF, destroy, "uri", spooler.getURI()).getElementsByTagName("ef:error")
                .getLength());
        assertTrue(spooler.getWorkingDirectory().isDirectory());
        final Element output = run("alice", TestServer.SYSTEM_SDF, destroy, "uri", spooler.getURI());
        assertEquals(0, output.getElementsByTagName("ef:error").getLength());
        // After the owner destroys it, the repository has no spooler under that URI and the
        // working directory is gone.
        assertNull(repository.getSpooler(spooler.getURI()));
        assertFalse(spooler.getWorkingDirectory().exists());
    }

    @Test
    public void showTriggerShowsAScheduledTrigger() throws Exception {
        final Scheduler scheduler = Utils.locate(ServiceScheduler.class).getScheduler();
        // storeDurably is needed because the job is added before any trigger points at it; replace
        // true lets the same identity be added again.
        scheduler.addJob(JobBuilder.newJob(org.quartz.Job.class).withIdentity("report", "reports").storeDurably().build(), true);
        scheduler.scheduleJob(TriggerBuilder.newTrigger().withIdentity("nightly", "reports").forJob("report", "reports")
                .startAt(new java.util.Date(4102444800000L)).build());
        Element output = tags("alice", "<ef:show-trigger id='nightly' group='reports'/>");
        final Element trigger = (Element) output.getElementsByTagName("ef:trigger").item(0);
        assertEquals("4102444800000", trigger.getAttribute("next-fire-time"));
        output = tags("alice", "<ef:show-trigger id='weekly' group='reports'/>");
        // An unknown trigger name gives one error element rather than an empty trigger.
        assertEquals(1, output.getElementsByTagName("ef:error").getLength());
    }
}
