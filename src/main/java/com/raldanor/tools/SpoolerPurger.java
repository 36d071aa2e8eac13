package com.raldanor.tools;

import com.raldanor.common.User;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.SpoolerObjectInputStream;
import com.raldanor.server.spoolers.SpoolerRepositoryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;

/** 
 * This class reads spooler repository files, 
 * finds users' session settings and clears them.<br>
 * Then it writes the purged spoolers back to a different destination directory.<br>
 * 
 * Note: <br>
 * - if an exception occurs while reading or writing a file, it is logged and the file is skipped 
 */
public class SpoolerPurger
{

    // ---------------------------------
    // attributes
    // ---------------------------------

    private final SpoolerFactory itsSpoolerFactory;

    /**
     * Static and shared: purge() replaces it, so every later message from any instance goes to the
     * log passed there.
     */
    private static Log itsLog = new Log();

    // ---------------------------------
    // constructors
    // ---------------------------------

    public SpoolerPurger()
    {
        this.itsSpoolerFactory = new DefaultSpoolerFactory(null);
    }

    // ---------------------------------
    // methods
    // ---------------------------------

    private void findSpoolers(final File spoolerDir, final File newSpoolerDir)
    {
        itsLog.info("Reading repository file from (" + spoolerDir.getAbsolutePath() + ") and writng them back to (" + newSpoolerDir.getAbsolutePath() + ")");

        final DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();
        // A null and an empty scan result are treated alike, as nothing to process.
        final File[] files = scanner.scan(spoolerDir);

        itsLog.info("Found (" + (files == null ? 0 : files.length) + ") files to process");

        if (files != null && files.length > 0)
        {
            // process repository files
            long t = System.currentTimeMillis();
            createSpoolers(files, newSpoolerDir);
            itsLog.info("processing time: " + (System.currentTimeMillis() - t) + " ms");
        }
        else
        {
            itsLog.info("Exiting since there are no files to process");
        }
    }

    /**
     * Each file is handled on its own; read errors are logged and the loop moves on.
     */
    private void createSpoolers(final File[] files, final File spoolerDir)
    {
        for (final File file : files)
        {
            try
            {
                Spooler s = createSpooler(file);
                // Only spoolers whose user had session settings are written out; the others are
                // not copied to the destination at all.
                if (doPurge(s))
                {
                    itsLog.info("File (" + file.getAbsolutePath() + ") was purged");
                    if (write(s, spoolerDir))
                    {
                        itsLog.info("File (" + file.getAbsolutePath() + ") was re-written to (" + spoolerDir.getAbsolutePath() + ") directory");
                    }
                }
                else
                {
                    itsLog.info("Skipped purging for repository file (" + file + ")");
                }
            }
            catch (final IOException ioe)
            {
                itsLog.info("I/O trouble with (" + file + ")", ioe);
            }
            catch (final ClassNotFoundException cnfe)
            {
                itsLog.info("Class not found ?!?!?! Offending file (" + file + ")", cnfe);
            }
        }
    }

    /**
     * Clears the session settings of the spooler's user and, if anything was cleared,
     * writes the spooler back to the given file.
     */
    public static void purge(final Log log, final Spooler spooler, final File file)
    {
        // init log
        itsLog = log;
        itsLog.debug("BEGIN");

        if (doPurge(spooler))
        {
            itsLog.debug("file (" + file.getAbsolutePath() + ") was purged");
            if (write(spooler, file, true))
            {
                itsLog.debug("file (" + file.getAbsolutePath() + ") was re-written back to same place");
            }
        }
        else
        {
            itsLog.debug("skipped purging for repository file (" + file + ")");
        }

        itsLog.debug("END");
    }

    /**
     * Changes the user in memory. Returns true only for a non-null user with non-empty session
     * settings.
     */
    private static boolean doPurge(Spooler spooler)
    {
        boolean wasPurged = false;
        User user = spooler.getUser();
        if (user != null && !user.getSessionSettings().isEmpty())
        {
            user.clearSessionSettings();
            wasPurged = true;
        }
        return wasPurged;
    }

    private static File getSpoolerFile(final Spooler spooler, final File spoolerDir)
    {
        String spool = spooler.getBaseDir();
        String name = spooler.getWorkingDirectory().getAbsolutePath();
        // The path relative to the base dir, dropping the separator after it. E.g. base "/spool"
        // and working dir "/spool/a/b" give "a/b", so the target is spoolerDir/a/b. The working
        // dir must start with the base dir plus one character, otherwise the result is wrong or
        // substring throws.
        name = name.substring(spool.length() + 1);

        File file = new File(spoolerDir, name);
        // A failed mkdirs is only warned about; the later FileOutputStream then fails and write
        // logs the IOException.
        if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
        {
            itsLog.warn("Unable to create dir (" + file.getParentFile() + ")");
        }

        return file;
    }

    private boolean write(final Spooler s, final File spoolerDir)
    {
        return write(s, spoolerDir, false);
    }

    /**
     * With useFile true, file is the target itself; with false it is the destination root, and the
     * target is derived from the spooler. Returns whether the spooler was written.
     */
    private static boolean write(final Spooler s, File file, boolean useFile)
    {
        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try
        {
            if (!useFile)
            {
                // force file based upon spooler name (from 'getWorkingDirectory()')
                file = getSpoolerFile(s, file);
            }
            // An existing target file is truncated before the spooler is saved.
            fileOut = new FileOutputStream(file);
            out = new ObjectOutputStream(fileOut);
            s.save(out);
            // flushed here too, so that a failed write is reported as one
            out.flush();
            return true;
        }
        catch (final IOException ioe)
        {
            itsLog.warn("I/O trouble writing back file (" + file.getAbsolutePath() + ")", ioe);
            return false;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    // Flushed before close; an error here is logged only at debug level.
                    out.flush();
                    out.close();
                }
                catch (final IOException ignore)
                {
                    itsLog.debug("I/O trouble closing file ObjectOutputStream for file (" + file.getAbsolutePath() + ")", ignore);
                }
            }
            // the file is closed even when the object stream could not be made or closed
            IOUtils.closeQuietly(fileOut);
        }
    }

    private Spooler createSpooler(final File file) throws IOException, ClassNotFoundException
    {
        // create spooler
        try (FileInputStream stream = new FileInputStream(file); ObjectInputStream in = new SpoolerObjectInputStream(stream))
        {
            return this.itsSpoolerFactory.create(in);
        }
    }

    public static void main(final String[] args)
    {
        // Exactly two paths are needed, source repository and destination; anything else exits
        // with 1.
        if (args.length == 2)
        {
            SpoolerPurger purger = new SpoolerPurger();
            purger.findSpoolers(new File(args[0]), new File(args[1]));
        }
        else
        {
            System.err.println("Wrong input parameters");
            System.err.println("Usage: java com.raldanor.tools.SpoolerPurger repository_dir_path new_repository_dir_path");
            System.exit(1);
        }
    }

}
