/*
 * Builds a test repository on disk under a given root: a DefaultSpoolerRepository and its
 * DefaultSpoolerFactory share one repository directory, and the spoolers' working directories go
 * under a separate spoolers directory. The constructor creates alice's and bob's spoolers in that
 * order. It then gives bob's spooler guests parsed from an ef:spooler-set-guests element and
 * writes it back with update, so the stored copy carries them. Tests read the public fields
 * directly and use fileOf to reach a spooler's stored file.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Test fixture: a repository holding alice's spooler (alice has session settings) and bob's
 * (guests carol, in group "team", and dave; metadata, one restricted to "team"; an agent).
 */
public final class TwoSpoolers {

    public final DefaultSpoolerRepository repository;
    public final File repositoryDir;
    public final File baseDir;
    public final Spooler alice;
    public final Spooler bob;

    public TwoSpoolers(final File root) throws Exception {
        repositoryDir = new File(root, "repository");
        baseDir = new File(root, "spoolers");
        // The factory is given the same directory as the repository, so both work on the files
        // under repositoryDir.
        repository = new DefaultSpoolerRepository(repositoryDir, new DefaultSpoolerFactory(repositoryDir));

        final User aliceUser = new User("alice", "secret", "");
        aliceUser.addSessionSetting("theme", "dark");
        // The expiry is the current time plus 86400000 ms, one day; bob's spooler below uses
        // Spooler.FOREVER instead, and both take no agent or metadata in alice's case.
        alice = repository.create(aliceUser, "scratch", "service", baseDir, null,
                System.currentTimeMillis() + 86400000L, null);

        // The third Metadata argument is the set of groups it is limited to; EF_SPOOLER_TYPE gets
        // null and project gets only team.
        bob = repository.create(new User("bob"), "results", "data", baseDir,
                new AgentInfo("remote1", "/sdf/agents.xml", "system", "rmi://agenthost:1099"),
                Spooler.FOREVER,
                Arrays.asList(new Spooler.Metadata("EF_SPOOLER_TYPE", "data", null),
                        new Spooler.Metadata("project", "apollo", Collections.singleton("team"))));
        bob.setGuests(guests("<ef:spooler-set-guests xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>"
                + "<ef:guest id='carol' groups='team' email='carol@example.com'/><ef:guest id='dave'/>"
                + "</ef:spooler-set-guests>"));
        // setGuests only changes the spooler object, so update is what stores the guests in the
        // repository.
        repository.update(bob);
    }

    private static Set<SpoolerGuest> guests(final String xml) throws Exception {
        // The default factory is not namespace aware, so the tags are matched by their prefixed
        // name "ef:guest".
        final NodeList tags = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("ef:guest");
        final Set<SpoolerGuest> guests = new HashSet<SpoolerGuest>();
        for (int i = 0; i < tags.getLength(); i++) {
            guests.add(SpoolerGuest.newSpoolerGuest((org.w3c.dom.Element) tags.item(i)));
        }
        return guests;
    }

    /** @return the repository file of the spooler */
    public File fileOf(final Spooler spooler) {
        // The stored file sits directly in repositoryDir under the spooler's URI as its file name.
        return new File(repositoryDir, spooler.getURI());
    }
}
