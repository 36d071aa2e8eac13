package com.raldanor.common.service;

import com.raldanor.common.User;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The spoolers known to the server, one live instance per URI, each kept in a repository file.
 */
public interface SpoolerRepository {

    /**
     * @param uri a spooler URI
     * @return the spooler, or null when unknown
     */
    Spooler getSpooler(String uri);

    /**
     * Writes the spooler's repository file again, after a change.
     *
     * @param spooler a spooler of this repository
     */
    void update(Spooler spooler);

    /**
     * @return every spooler of the repository
     */
    Collection<Spooler> getSpoolers();

    /**
     * Creates a spooler with a new working directory below the base directory, and writes its
     * repository file.
     *
     * @param user the owner
     * @param name the name shown to users
     * @param type the spooler type
     * @param baseDir the spoolers' root directory
     * @param agent the agent running its services, may be null
     * @param lifeTime when it expires (epoch milliseconds), {@link Spooler#FOREVER} for never
     * @param metadata its metadata, may be null
     * @return the new spooler
     * @throws IOException when the working directory or the repository file cannot be written
     */
    Spooler create(User user, String name, String type, File baseDir, AgentInfo agent,
            long lifeTime, Collection<Spooler.Metadata> metadata) throws IOException;

    /**
     * Forgets the spooler and deletes its repository file; its working directory is left as it
     * is.
     *
     * @param spooler a spooler of this repository
     */
    void remove(Spooler spooler);
}
