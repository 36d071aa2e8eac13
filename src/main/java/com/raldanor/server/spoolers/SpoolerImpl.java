/*
 * Holds one spooler's identity, owner, directories, times, agent, metadata and guests, and writes
 * itself to and reads itself from a repository file. The reading constructor and save must keep
 * exactly the same field order, since the stream carries no field names. Only the name and the
 * guest set can change after construction; metadata is fixed and exposed read-only. Hidden status
 * and expiry are derived from the metadata and lifeTime on each call.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The spooler of the server. Its repository file holds, in this order: URI, name, owner name,
 * type, base directory, working directory (strings), creation time, life time (longs), agent,
 * owner, metadata list and guest set (objects).
 */
public class SpoolerImpl implements Spooler, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The metadata key whose value decides isHidden.
     */
    private static final String HIDDEN = "EF_SPOOLER_HIDDEN";

    private final String uri;
    /**
     * Not final because setName can rename the spooler; the change reaches the file only when the
     * repository writes it again.
     */
    private String name;
    private final String ownerName;
    private final String type;
    private final String baseDir;
    private final File workingDirectory;
    private final long creationTime;
    private final long lifeTime;
    private final AgentInfo agent;
    private final User user;
    private final List<Spooler.Metadata> metadata;
    /**
     * Replaced as a whole by setGuests rather than changed in place.
     */
    private Set<SpoolerGuest> guests;

    /**
     * Reads a spooler that {@link #save(ObjectOutputStream)} wrote.
     *
     * @param repositoryDir the repository directory the file comes from, or null outside a
     *            repository (the tools); the spooler keeps nothing of it
     * @param in the stream
     * @throws IOException on a read error or a malformed stream
     * @throws ClassNotFoundException when a class in the stream is unknown
     */
    @SuppressWarnings("unchecked")
    public SpoolerImpl(final File repositoryDir, final ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Each read matches the write at the same position in save; adding a field means changing
        // both at the same place, or files written before cannot be read.
        this.uri = (String) in.readObject();
        this.name = (String) in.readObject();
        this.ownerName = (String) in.readObject();
        this.type = (String) in.readObject();
        this.baseDir = (String) in.readObject();
        this.workingDirectory = new File((String) in.readObject());
        this.creationTime = in.readLong();
        this.lifeTime = in.readLong();
        this.agent = (AgentInfo) in.readObject();
        // The owner is read through User.readUser rather than readObject.
        this.user = User.readUser(in);
        this.metadata = (List<Spooler.Metadata>) in.readObject();
        this.guests = (Set<SpoolerGuest>) in.readObject();
    }

    /**
     * A new spooler.
     *
     * @param uri its URI
     * @param user the owner
     * @param name the name shown to users
     * @param type the type
     * @param baseDir the spoolers' root directory
     * @param workingDirectory the working directory, below the root
     * @param creationTime the creation time (epoch milliseconds)
     * @param lifeTime the expiry (epoch milliseconds), {@link Spooler#FOREVER} for never
     * @param agent the agent, may be null
     * @param metadata the metadata, may be null
     */
    SpoolerImpl(final String uri, final User user, final String name,
            final String type, final File baseDir, final File workingDirectory,
            final long creationTime, final long lifeTime, final AgentInfo agent,
            final Collection<Spooler.Metadata> metadata) {
        this.uri = uri;
        this.user = user;
        // user must not be null, since its name is taken here.
        this.ownerName = user.getUsername();
        this.name = name;
        this.type = type;
        // Both paths are made absolute so the repository can cut the base directory's path off the
        // working directory's path to place the file.
        this.baseDir = baseDir.getAbsolutePath();
        this.workingDirectory = workingDirectory.getAbsoluteFile();
        this.creationTime = creationTime;
        this.lifeTime = lifeTime;
        this.agent = agent;
        // The collection is copied, so later changes to the caller's collection do not reach the
        // spooler; null gives an empty list.
        this.metadata = metadata == null
                ? new ArrayList<Spooler.Metadata>()
                : new ArrayList<Spooler.Metadata>(metadata);
        // A new spooler starts with no guests.
        this.guests = new HashSet<SpoolerGuest>();
    }

    @Override
    public void save(final ObjectOutputStream out) throws IOException {
        out.writeObject(uri);
        out.writeObject(name);
        out.writeObject(ownerName);
        out.writeObject(type);
        out.writeObject(baseDir);
        // The working directory is stored as its path string and rebuilt as a File when read.
        out.writeObject(workingDirectory.getPath());
        out.writeLong(creationTime);
        out.writeLong(lifeTime);
        out.writeObject(agent);
        out.writeObject(user);
        out.writeObject(metadata);
        out.writeObject(guests);
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public String getBaseDir() {
        return baseDir;
    }

    @Override
    public long creationTime() {
        return creationTime;
    }

    @Override
    public long lifeTime() {
        return lifeTime;
    }

    @Override
    public boolean canLive() {
        // Expiry is exclusive: with lifeTime 5000, canLive is true at 4999 ms and false from 5000
        // on.
        return livesForever() || System.currentTimeMillis() < lifeTime;
    }

    @Override
    public boolean livesForever() {
        return lifeTime == FOREVER;
    }

    /**
     * The last EF_SPOOLER_HIDDEN entry decides.
     */
    @Override
    public boolean isHidden() {
        // Entries HIDDEN=true then HIDDEN=false give false; only the exact lowercase "true" hides
        // the spooler, and no entry means visible.
        String hidden = null;
        for (final Spooler.Metadata entry : metadata) {
            if (HIDDEN.equals(entry.getKey())) {
                hidden = entry.getValue();
            }
        }
        return "true".equals(hidden);
    }

    @Override
    public AgentInfo getAgent() {
        return agent;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public Collection<Spooler.Metadata> getAllMetadata() {
        // A read-only view rather than a copy, so callers cannot add metadata.
        return Collections.unmodifiableList(metadata);
    }

    @Override
    public Set<SpoolerGuest> getGuests() {
        return Collections.unmodifiableSet(guests);
    }

    @Override
    public void setGuests(final Set<SpoolerGuest> guests) {
        // The caller's set is copied, so later changes to it do not reach the spooler; null clears
        // the guests.
        this.guests = guests == null ? new HashSet<SpoolerGuest>() : new HashSet<SpoolerGuest>(guests);
    }

    @Override
    public String toString() {
        // The string form is the URI alone.
        return uri;
    }
}
