/*
 * Runs SpoolerMatcher queries against the two spoolers of a TwoSpoolers fixture and compares the
 * names it selects. The spooler named "scratch" is owned by alice. The spooler named "results"
 * matches the apollo project, the data-spooler query and guest dave. Queries may test owner, name,
 * metadata and guest fields with ==, != and =~ joined by &&, and other syntax is refused when the
 * matcher is built.
 */
package com.raldanor.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.quaronia.neutro.master.exceptions.InvalidTokenCreationException;
import com.quaronia.neutro.master.exceptions.InvalidTokenOperationException;
import com.raldanor.server.spoolers.TwoSpoolers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpoolerMatcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TwoSpoolers fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new TwoSpoolers(tmp.getRoot());
    }

    /**
     * Names come back in the order of the input list, with the alice spooler first, so the
     * expected lists follow that order.
     */
    private List<String> select(final String query) throws Exception {
        final List<Spooler> all = Arrays.asList(fixture.alice, fixture.bob);
        final List<String> names = new java.util.ArrayList<String>();
        for (final Spooler spooler : new SpoolerMatcher(query).select(all)) {
            names.add(spooler.getName());
        }
        return names;
    }

    @Test
    public void selectsByMetadata() throws Exception {
        assertEquals(Arrays.asList("results"), select("metadata.project == \"apollo\""));
        assertEquals(Arrays.asList("results"), select(SpoolerMatcher.Q_DATA_SPOOLERS));
        assertEquals(Arrays.asList("scratch", "results"), select(SpoolerMatcher.Q_VISIBLE_SPOOLERS));
        // A spooler with no apollo project is returned by the != query.
        assertEquals(Arrays.asList("scratch"), select("metadata.project != 'apollo'"));
    }

    @Test
    public void selectsByOwnerNameAndGuest() throws Exception {
        assertEquals(Arrays.asList("scratch"), select("owner == 'alice'"));
        assertEquals(Arrays.asList("scratch", "results"), select("owner =~ '(alice|bob)' && name != ''"));
        assertEquals(Arrays.asList("results"), select("guests.username == 'dave'"));
        // The two conditions hold for different spoolers, so the && query selects none.
        assertEquals(Collections.emptyList(), select("owner == 'alice' && metadata.EF_SPOOLER_TYPE == 'data'"));
    }

    @Test
    public void refusesWhatIsNotAQuery() throws Exception {
        // A single =, a method call and a second expression after ; are each refused by one of the
        // two token exceptions.
        for (final String query : new String[] { "owner = 'x'", "name.length() > 0", "owner == 'a'; 1" }) {
            try {
                new SpoolerMatcher(query);
                fail(query);
            } catch (final InvalidTokenOperationException | InvalidTokenCreationException expected) {
                // refused
            }
        }
    }
}
