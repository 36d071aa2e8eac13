/*
 * Each test builds a fresh TwoSpoolers in a temporary folder and works with its bob spooler. One
 * test passes users to the read and write checks, which return normally when allowed and throw
 * UnauthorizedOperationException when refused. The other collects the metadata keys that
 * filterReadableSpoolerMetadata leaves for each user.
 */
package com.raldanor.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.spoolers.TwoSpoolers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthorizationChecksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Spooler bob;

    @Before
    public void setUp() throws Exception {
        // A new pair of spoolers under the rule's folder for every test, so no test sees another's
        // changes.
        bob = new TwoSpoolers(tmp.getRoot()).bob;
    }

    /**
     * Passes only if the check throws UnauthorizedOperationException; any other exception fails
     * the test.
     */
    private void refused(final boolean write, final User user) {
        try {
            if (write) {
                AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, bob);
            } else {
                AuthorizationChecks.checkReadAuthorizationOnSpooler(user, bob);
            }
            // The AssertionError from fail is not the caught type, so it ends the test.
            fail(user + " allowed");
        } catch (final UnauthorizedOperationException expected) {
            // refused
        }
    }

    private List<String> readableKeys(final String user) {
        final List<String> keys = new ArrayList<String>();
        // Keys keep the order the filter returns them in, which the assertions depend on.
        for (final Spooler.Metadata m : AuthorizationChecks.filterReadableSpoolerMetadata(new User(user), bob, new Log())) {
            keys.add(m.getKey());
        }
        return keys;
    }

    @Test
    public void ownerReadsAndWritesGuestsReadOthersNothing() throws Exception {
        AuthorizationChecks.checkReadAuthorizationOnSpooler(new User("bob"), bob);
        AuthorizationChecks.checkWriteAuthorizationOnSpooler(new User("bob"), bob);
        AuthorizationChecks.checkReadAuthorizationOnSpooler(new User("carol"), bob);
        AuthorizationChecks.checkReadAuthorizationOnSpooler(new User("dave"), bob);
        refused(true, new User("carol"));
        refused(false, new User("eve"));
        refused(true, new User("eve"));
        // With no user at all, even reading is refused.
        refused(false, null);
    }

    @Test
    public void restrictedMetadataGoesToOwnerAndGuestsOfItsGroups() {
        assertEquals(Arrays.asList("EF_SPOOLER_TYPE", "project"), readableKeys("bob"));
        assertEquals(Arrays.asList("EF_SPOOLER_TYPE", "project"), readableKeys("carol"));
        // dave may read the spooler yet does not get the "project" entry.
        assertEquals(Arrays.asList("EF_SPOOLER_TYPE"), readableKeys("dave"));
    }
}
