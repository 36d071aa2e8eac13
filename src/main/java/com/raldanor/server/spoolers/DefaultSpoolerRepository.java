/*
 * Keeps every spooler in memory, keyed by URI, and mirrors each one to a file below the repository
 * directory. The constructor loads all files at start. create makes the working directory, writes
 * the file and then registers the spooler; update rewrites the file; remove drops the spooler from
 * memory and deletes its file. Files are placed by getRepositoryFile, so a spooler's working
 * directory must lie below its base directory.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The spooler repository kept in a directory: the repository file of a spooler is
 * <code>&lt;repository dir&gt;/&lt;working directory path below the base directory&gt;</code>.
 * Every file below the directory is loaded when the repository is made; a file that cannot be
 * read is logged and left out.
 */
public class DefaultSpoolerRepository implements SpoolerRepository {

    private final File repositoryDir;
    /**
     * A concurrent map, so lookups, creations and removals from several threads need no extra
     * locking.
     */
    private final Map<String, Spooler> spoolers = new ConcurrentHashMap<String, Spooler>();

    /**
     * @param repositoryDir the repository directory
     * @param factory reads the repository files
     */
    public DefaultSpoolerRepository(final File repositoryDir, final SpoolerFactory factory) {
        this.repositoryDir = repositoryDir;
        for (final File file : SpoolerRepositoryUtils.createDirectoryScanner().scan(repositoryDir)) {
            // try-with-resources closes each file whether reading succeeds or fails.
            try (ObjectInputStream in = new SpoolerObjectInputStream(new FileInputStream(file))) {
                final Spooler spooler = factory.create(in);
                // A file whose spooler has a URI that is already loaded replaces the earlier
                // entry.
                spoolers.put(spooler.getURI(), spooler);
            } catch (final IOException | ClassNotFoundException e) {
                getLog().warn("cannot load repository file (" + file + ")", e);
            }
        }
        getLog().info("loaded (" + spoolers.size() + ") spoolers from (" + repositoryDir + ")");
    }

    @Override
    public Spooler getSpooler(final String uri) {
        // ConcurrentHashMap rejects null keys, so a null URI gets null here instead of an
        // exception.
        return uri == null ? null : spoolers.get(uri);
    }

    @Override
    public Collection<Spooler> getSpoolers() {
        // A copy, so callers may iterate while spoolers are added or removed.
        return new ArrayList<Spooler>(spoolers.values());
    }

    /**
     * A write error is logged.
     */
    @Override
    public void update(final Spooler spooler) {
        try {
            write(spooler);
        } catch (final IOException e) {
            getLog().error("cannot write repository file of spooler (" + spooler.getURI() + ")", e);
        }
    }

    /**
     * The working directory is a new directory named by a random UUID right below the base
     * directory, and the URI is that name.
     */
    @Override
    public Spooler create(final User user, final String name, final String type, final File baseDir,
            final AgentInfo agent, final long lifeTime, final Collection<Spooler.Metadata> metadata)
            throws IOException {
        final String id = UUID.randomUUID().toString();
        final File workingDirectory = new File(baseDir, id);
        // mkdirs returns false for a directory that already exists, so an existing id directory is
        // also treated as a failure.
        if (!workingDirectory.mkdirs()) {
            throw new IOException("cannot create spooler directory (" + workingDirectory + ")");
        }
        final Spooler spooler = new SpoolerImpl(id, user, name, type, baseDir, workingDirectory,
                System.currentTimeMillis(), lifeTime, agent, metadata);
        // The file is written before the spooler enters the map; if writing throws, the spooler is
        // never registered and the IOException reaches the caller.
        write(spooler);
        spoolers.put(id, spooler);
        if (getLog().isDebugEnabled()) {
            getLog().debug("created spooler (" + id + ") in (" + workingDirectory + ")");
        }
        return spooler;
    }

    @Override
    public void remove(final Spooler spooler) {
        // Only the map entry and the repository file go; the working directory and its files stay
        // on disk.
        spoolers.remove(spooler.getURI());
        final File file = getRepositoryFile(spooler);
        if (file.exists() && !file.delete()) {
            getLog().warn("cannot delete repository file (" + file + ")");
        }
    }

    private void write(final Spooler spooler) throws IOException {
        final File file = getRepositoryFile(spooler);
        final File parent = file.getParentFile();
        // The repository file may sit below subdirectories that mirror the working directory's
        // path, so missing parents are made first.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create directory (" + parent + ")");
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Holding the spooler's monitor stops code that also locks this spooler from changing
            // it during the save.
            synchronized (spooler) {
                spooler.save(out);
            }
        }
    }

    /**
     * The same place SpoolerPurger writes to: the working directory's path below the base
     * directory, taken below the repository directory.
     */
    private File getRepositoryFile(final Spooler spooler) {
        final String path = spooler.getWorkingDirectory().getAbsolutePath();
        // The +1 skips the separator after the base directory: base /data/spoolers with working
        // directory /data/spoolers/3f2a gives 3f2a, so the file is <repository dir>/3f2a.
        return new File(repositoryDir, path.substring(spooler.getBaseDir().length() + 1));
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
