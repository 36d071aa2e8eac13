/*
 * An immutable description of one guest of a spooler, built only through newSpoolerGuest from an
 * ef:guest element and kept in a spooler's guest set. It is serializable so it can travel in the
 * spooler's repository file. Equality and hash use the id alone, so a set holds at most one guest
 * per user, whatever their groups.
 */
package com.raldanor.server.spoolers;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A user the owner shares a spooler with: the user name, the groups the guest is given (which
 * open metadata restricted to them) and free attributes. Two guests with the same id are equal.
 */
public final class SpoolerGuest implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ID = "id";
    private static final String GROUPS = "groups";

    private final String id;
    private final Set<String> groups;
    private final Map<String, String> attributes;

    private SpoolerGuest(final String id, final Set<String> groups, final Map<String, String> attributes) {
        this.id = id;
        // Read-only wrappers around collections made only by newSpoolerGuest, so nothing else can
        // change them.
        this.groups = Collections.unmodifiableSet(groups);
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    /**
     * Reads a guest tag: <code>&lt;ef:guest id="user" groups="g1,g2" other="..."/&gt;</code>. The
     * id is the user name, groups is a comma separated list (blanks trimmed, empty entries
     * dropped), every other attribute but namespace declarations is kept as a guest attribute.
     *
     * @param guestTag an ef:guest element
     * @return the guest
     */
    public static SpoolerGuest newSpoolerGuest(final Element guestTag) {
        final Set<String> groups = new HashSet<String>();
        // A groups value of " g1, ,g2 " splits into three entries and gives {g1, g2}; an absent
        // groups attribute yields one empty entry, which is dropped.
        for (final String group : guestTag.getAttribute(GROUPS).split(",")) {
            if (group.trim().length() > 0) {
                groups.add(group.trim());
            }
        }
        // LinkedHashMap keeps the attributes in the order the DOM map lists them.
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final NamedNodeMap tagAttributes = guestTag.getAttributes();
        for (int i = 0; i < tagAttributes.getLength(); i++) {
            final Attr attribute = (Attr) tagAttributes.item(i);
            final String name = attribute.getName();
            // Names are matched as written, prefix included, so a prefixed attribute such as ef:id
            // is kept as an ordinary attribute.
            if (!ID.equals(name) && !GROUPS.equals(name) && !"xmlns".equals(name)
                    && !name.startsWith("xmlns:")) {
                attributes.put(name, attribute.getValue());
            }
        }
        // The id is trimmed, so " bob " and "bob" are the same guest.
        return new SpoolerGuest(guestTag.getAttribute(ID).trim(), groups, attributes);
    }

    /**
     * @return the guest's user name
     */
    public String getId() {
        return id;
    }

    /**
     * @return the guest's groups
     */
    public Set<String> getGroups() {
        return groups;
    }

    /**
     * @return the guest's other attributes
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(final Object obj) {
        // Groups and attributes play no part here, so adding a guest with new groups to a set that
        // already holds the same id keeps the old guest.
        return obj instanceof SpoolerGuest && id.equals(((SpoolerGuest) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
