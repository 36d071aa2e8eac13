/*
 * Declares the contract of a spooler, the kept working directory of one service run, and the
 * Metadata value type it carries. A spooler lives from creationTime to lifeTime, both in epoch
 * milliseconds, with FOREVER as the end that never comes. save writes it in the form
 * SpoolerFactory.create reads back, and the repository's update rewrites its file after a change.
 */
package com.raldanor.common.service;

import com.raldanor.common.User;
import com.raldanor.server.spoolers.SpoolerGuest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A spooler: the working directory of a service run (a flow), with its owner, its guests, its
 * metadata and its life time. The repository hands out one live instance per URI; callers lock it
 * with <code>synchronized (spooler)</code> while they read or change it.
 */
public interface Spooler {

    /** The life time of a spooler that never expires. */
    long FOREVER = Long.MAX_VALUE;

    /**
     * @return the spooler URI, its id in the repository
     */
    String getURI();

    /**
     * @return the name shown to users
     */
    String getName();

    /**
     * @param name the new name shown to users
     */
    void setName(String name);

    /**
     * @return the user name of the owner
     */
    String getOwnerName();

    /**
     * @return the spooler type
     */
    String getType();

    /**
     * @return the working directory, strictly below {@link #getBaseDir()}
     */
    File getWorkingDirectory();

    /**
     * @return the absolute path of the spoolers' root directory
     */
    String getBaseDir();

    /**
     * @return when the spooler was created (epoch milliseconds)
     */
    long creationTime();

    /**
     * @return when the spooler expires (epoch milliseconds), {@link #FOREVER} for never
     */
    long lifeTime();

    /**
     * @return true while the spooler has not expired
     */
    boolean canLive();

    /**
     * @return true when the spooler never expires
     */
    boolean livesForever();

    /**
     * @return true when the metadata EF_SPOOLER_HIDDEN is "true"
     */
    boolean isHidden();

    /**
     * @return the agent that runs the spooler's services, or null
     */
    AgentInfo getAgent();

    /**
     * @return the owner
     */
    User getUser();

    /**
     * @return the metadata, in the order they were given
     */
    Collection<Spooler.Metadata> getAllMetadata();

    /**
     * @return the users the owner shares the spooler with
     */
    Set<SpoolerGuest> getGuests();

    /**
     * @param guests the users the owner shares the spooler with, replacing the former ones
     */
    void setGuests(Set<SpoolerGuest> guests);

    /**
     * Writes the spooler in the repository file format.
     *
     * @param out the stream to write to
     * @throws IOException on a write error
     */
    void save(ObjectOutputStream out) throws IOException;

    /**
     * A metadata entry: a key, a value, and the guest groups that may read it (none: every reader
     * of the spooler).
     */
    final class Metadata implements Serializable {

        /**
         * Fixed serial version, so Metadata written through an ObjectOutputStream stays readable
         * after the class is rebuilt, as long as its fields stay compatible.
         */
        private static final long serialVersionUID = 1L;

        private final String key;
        private final String value;
        /**
         * Never null: the constructor stores either the shared empty list or an unmodifiable copy.
         */
        private final List<String> visibilityGroups;

        /**
         * @param key the key
         * @param value the value
         * @param visibilityGroups the guest groups that may read it; null or empty for all
         */
        public Metadata(final String key, final String value, final Collection<String> visibilityGroups) {
            // Key and value are stored as given; null is not rejected.
            this.key = key;
            this.value = value;
            // Copies the groups, keeping their order and duplicates, so later changes to the
            // caller's collection do not reach the entry; null becomes the immutable empty list,
            // which is read like an empty one, as visible to all.
            this.visibilityGroups = visibilityGroups == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<String>(visibilityGroups));
        }

        /**
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * @return the guest groups that may read the entry; empty for all readers
         */
        public Collection<String> getVisibilityGroups() {
            // The list cannot be changed through this getter.
            return visibilityGroups;
        }
    }
}
