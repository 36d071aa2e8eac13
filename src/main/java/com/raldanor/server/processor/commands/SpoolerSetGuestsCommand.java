/*
 * Replaces the guest set of spoolers named by ef:spooler-set-guests tags. For each tag the uri is
 * resolved through the repository, write access is checked, the nested ef:guest elements become
 * the new guest set and the spooler is stored again. The tag is removed after each outcome,
 * whether the uri is void, the spooler is unknown, access is refused or the update runs. With no
 * user the document is returned with its tags untouched.
 */
package com.raldanor.server.processor.commands;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.processor.AbstractCommand;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SpoolerSetGuestsCommand extends AbstractCommand {

    private static final String ATTRIBUTE_URI = "uri";

    @Override
    public Document execute(final Document document,
            Map<String, Object> environment) {
        final User user = getUser(environment);
        if (user == null) {
            getLog().warn("User is null!");
            return document;
        }

        getLog().debug("User (" + user.getUsername() + ")");

        final SpoolerRepository repository = (SpoolerRepository) environment
            .get("repository");

        // Each tag is handled on its own; a failure on one does not stop the loop.
        for(final Element spoolerSetGuestsTag: getTags(document, getHandledTagName())) {
            final String uri = spoolerSetGuestsTag.getAttribute(ATTRIBUTE_URI);

            if(Utils.isVoid(uri)) {
                getLog().warn("No spooler uri specified");
                XMLUtils.removeNode(spoolerSetGuestsTag);
                continue;
            }

            final Spooler spooler = repository.getSpooler(uri);
            if(spooler == null) {
                getLog().warn("No spooler found for uri (" + uri + ")");
                XMLUtils.removeNode(spoolerSetGuestsTag);
                continue;
            }

            try {
                getLog().debug(String.format("Found spooler (%s) with uri (%s)", spooler, uri));

                // On refusal the guests are neither set nor stored, and the tag is still removed
                // below.
                AuthorizationChecks.checkWriteAuthorizationOnSpooler(user, spooler);

                spooler.setGuests(parseGuests(spoolerSetGuestsTag));

                repository.update(spooler);
            } catch (final UnauthorizedOperationException e) {
                getLog().warn(
                    String.format("user (%s) is not authorized to modify guests on spooler (%s)",
                        user.getUsername(), uri));
            }

            XMLUtils.removeNode(spoolerSetGuestsTag);
        }
        return document;
    }

    private String getHandledTagName() {
        return "ef:spooler-set-guests";
    }

    /**
     * getElementsByTagName finds ef:guest elements at any depth under the tag. A tag with none
     * yields an empty set, and guests that SpoolerGuest's equality treats as the same collapse
     * into one entry.
     */
    private Set<SpoolerGuest> parseGuests(final Element spoolerSetGuestsTag) {
        final Set<SpoolerGuest> guests = new HashSet<SpoolerGuest>();
        final NodeList guestTagList = spoolerSetGuestsTag.getElementsByTagName("ef:guest");
        for (int i = 0; i < guestTagList.getLength(); i++) {
            final Element guestTag = (Element) guestTagList.item(i);
            guests.add(SpoolerGuest.newSpoolerGuest(guestTag));
        }
        return guests;
    }

    /**
     * Unlike the other spooler commands shown here, this one needs a client session.
     */
    @Override
    public boolean requireClientSession() {
        return true;
    }
}
