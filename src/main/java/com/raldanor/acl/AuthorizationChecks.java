/*
 * Enforces spooler access by comparing the user's user name with the spooler's owner name and with
 * its guests' ids. The two check methods refuse by throwing UnauthorizedOperationException.
 * filterReadableSpoolerMetadata instead drops the metadata entries a reader may not see, and is
 * meant to run after the read check has passed.
 */
package com.raldanor.acl;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The access rules of spoolers: the owner reads and writes, guests read, nobody else does.
 * Metadata restricted to groups are read by the owner and by the guests given one of those
 * groups. Users are told apart by user name.
 */
public final class AuthorizationChecks {

    private AuthorizationChecks() {
    }

    /**
     * @param user a user, may be null
     * @param spooler a spooler
     * @throws UnauthorizedOperationException when the user is neither the owner nor a guest
     */
    public static void checkReadAuthorizationOnSpooler(final User user, final Spooler spooler)
            throws UnauthorizedOperationException {
        // A null user, or a user with a null user name, is neither owner nor guest, so reading is
        // refused.
        if (!isOwner(user, spooler) && findGuest(user, spooler) == null) {
            throw new UnauthorizedOperationException("user (" + user + ") may not read spooler ("
                    + spooler.getURI() + ")");
        }
    }

    /**
     * @param user a user, may be null
     * @param spooler a spooler
     * @throws UnauthorizedOperationException when the user is not the owner
     */
    public static void checkWriteAuthorizationOnSpooler(final User user, final Spooler spooler)
            throws UnauthorizedOperationException {
        // Being a guest is never enough here: only an exact, case-sensitive match with the owner
        // name allows a change.
        if (!isOwner(user, spooler)) {
            throw new UnauthorizedOperationException("user (" + user + ") may not change spooler ("
                    + spooler.getURI() + ")");
        }
    }

    /**
     * @param user a user who may read the spooler
     * @param spooler a spooler
     * @param log where the entries left out are told (debug)
     * @return the metadata the user may read, in the spooler's order: unrestricted entries, and
     *         restricted ones when the user is the owner or a guest in one of their groups
     */
    public static Collection<Spooler.Metadata> filterReadableSpoolerMetadata(final User user,
            final Spooler spooler, final Log log) {
        final boolean owner = isOwner(user, spooler);
        // The owner sees every entry, so the guest lookup is skipped for the owner.
        final SpoolerGuest guest = owner ? null : findGuest(user, spooler);
        final List<Spooler.Metadata> readable = new ArrayList<Spooler.Metadata>();
        for (final Spooler.Metadata metadata : spooler.getAllMetadata()) {
            final Collection<String> groups = metadata.getVisibilityGroups();
            // An entry with no groups is shown to everyone, even to users who are neither owner
            // nor guest; a restricted entry needs the owner or a shared group. Example: entry
            // groups {finance} with guest groups {finance, hr} keep the entry, while guest groups
            // {hr} drop it. getVisibilityGroups must not return null.
            if (groups.isEmpty() || owner
                    || (guest != null && !Collections.disjoint(guest.getGroups(), groups))) {
                readable.add(metadata);
            } else if (log.isDebugEnabled()) {
                log.debug("metadata (" + metadata.getKey() + ") of spooler (" + spooler.getURI()
                        + ") is not visible to user (" + user + ")");
            }
        }
        return readable;
    }

    private static boolean isOwner(final User user, final Spooler spooler) {
        return user != null && user.getUsername() != null
                && user.getUsername().equals(spooler.getOwnerName());
    }

    private static SpoolerGuest findGuest(final User user, final Spooler spooler) {
        if (user == null || user.getUsername() == null) {
            return null;
        }
        // Guests are scanned in the spooler's order; when two guests share an id, the first one's
        // groups decide.
        for (final SpoolerGuest guest : spooler.getGuests()) {
            if (user.getUsername().equals(guest.getId())) {
                return guest;
            }
        }
        return null;
    }
}
