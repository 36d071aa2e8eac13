/*
 * Gives an agent several locations and a cursor over them, moving from one location to the next
 * when asked. Both methods synchronise on the instance, because the cursor is shared between them.
 * The superclass gets no single location, so every location read goes through the overridden
 * getUrl.
 */
package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An agent with a list of locations (<code>ef:location-list</code>): the locations are tried in
 * turn until one answers.
 */
public class CompositeAgentInfo extends AgentInfo {

    private static final long serialVersionUID = 1L;

    private final List<String> urls;
    /**
     * Index of the location in use; starts at 0, the first location.
     */
    private int current;

    /**
     * @param name the agent id
     * @param file the SDF defining the agent
     * @param authority the authority of the agent's services
     * @param urls the locations (<code>rmi://host:port</code>), at least one
     */
    public CompositeAgentInfo(final String name, final String file, final String authority,
            final List<String> urls) {
        super(name, file, authority, null);
        // Copied, so later changes to the caller's list do not reach the agent. An empty list
        // makes getUrl throw IndexOutOfBoundsException and getNextUrl throw ArithmeticException.
        this.urls = new ArrayList<String>(urls);
    }

    /**
     * @return the location in use
     */
    @Override
    public synchronized String getUrl() {
        // Returns the location in full, trailing path included, unlike getNextUrl.
        return urls.get(current);
    }

    /**
     * Moves to the next location, after the last one back to the first.
     *
     * @return the next location, as <code>rmi://host:port</code> without a trailing path
     */
    public synchronized String getNextUrl() {
        // Wraps with the modulus; for example, with two locations, current goes 0 → 1 → 0.
        current = (current + 1) % urls.size();
        return hostAndPort(urls.get(current));
    }

    // The trailing path (e.g. "/RaldaNorAgent") is cut as DefaultAgentCreator cuts the first URL,
    // so the location it started from is recognised when the list comes round again.
    private static String hostAndPort(final String url) {
        if (Utils.isVoid(url)) {
            return "";
        }
        final int first = url.indexOf('/');
        final int last = url.lastIndexOf('/');
        if (first == (last - 1)) {
            return url;
        }
        return url.substring(0, last);
    }

    @Override
    public String toString() {
        return "agent (" + getName() + ") authority (" + getAuthority() + ") locations " + urls
                + " sdf (" + getFile() + ")";
    }
}
