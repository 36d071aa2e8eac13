/*
 * Command-line tool that deserializes spooler repository files and prints their contents as
 * indented text on standard output. main reads an optional -v flag and loads the server utilities.
 * It then passes either the single given file, or each file the repository directory scanner
 * finds, to dump. dump rebuilds a spooler from an object stream whose class-descriptor hook
 * records the serialVersionUIDs of application classes. It prints general, date, agent and
 * metadata sections, and in verbose mode adds user, guest and serialVersionUID comparison
 * sections. A file that fails to load is reported on standard error, and scanning goes on with the
 * next one.
 */
package com.raldanor.tools;

import com.raldanor.common.User;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.spoolers.SpoolerImpl;
import com.raldanor.server.spoolers.SpoolerRepositoryUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SpoolerDumper
{

    // ---------------------------------
    // constants
    // ---------------------------------

    private static final String STR_FORMAT = "%s is '%s'";
    /**
     * %b prints true or false, and %tc prints the date argument in the locale's complete
     * date-and-time form.
     */
    private static final String BOOL_FORMAT = "%s %b";
    private static final String DATE_FORMAT = "%s '%tc'";
    private static final String GUEST_FORMAT = "%s for groups %s";
    private static final String MAP_FORMAT = "%s = '%s'";

    // ---------------------------------
    // methods
    // ---------------------------------

    public static void main(String[] args)
    {
        // fileIndex points at the path argument: 0 normally, 1 when -v comes first; any arguments
        // after the path are ignored.
        int fileIndex = 0;
        boolean verbose = false;
        // With no arguments, or with only "-v", help is printed and the process exits with status
        // 1 before args[fileIndex] would be read.
        if (args.length == 0)
        {
            printHelp();
            System.exit(1);
        }
        else if ("-v".equals(args[0]))
        {
            if (args.length == 1)
            {
                printHelp();
                System.exit(1);
            }
            else
            {
                fileIndex++;
                verbose = true;
            }
        }

        // init utils
        Utils.loadUtils(new ServerUtils(""));

        File file = new File(args[fileIndex]);
        // A regular file is dumped directly; any other path is handed to the scanner, which treats
        // it as a repository directory.
        if (file.isFile())
        {
            dump(file, verbose);
        }
        else
        {
            DirectoryScanner scanner = SpoolerRepositoryUtils.createDirectoryScanner();
            for (File f : scanner.scan(file))
            {
                dump(f, verbose);
            }
        }

        // The exit status is 0 even when some files failed, because dump only reports errors and
        // never rethrows them.
        System.exit(0);
    }

    private static void dump(final File file, final boolean verbose)
    {
        try (FileInputStream in = new FileInputStream(file))
        {
            // Filled as a side effect while the spooler reads the stream, keyed by class name, so
            // a class described more than once keeps a single entry.
            final Map<String, Long> serialVersionUIDs = new HashMap<String, Long>();

            // records the serialVersionUIDs of non-JDK classes found in the stream
            final ObjectInputStream stream = new ObjectInputStream(in)
            {
                protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
                {
                    ObjectStreamClass descriptor = super.readClassDescriptor();
                    // Names starting with "java." and arrays of JDK classes such as
                    // "[Ljava.lang.String;" are skipped, so only application classes are compared
                    // later; nothing is recorded unless verbose.
                    if (verbose && !descriptor.getName().startsWith("java.") && !descriptor.getName().startsWith("[Ljava."))
                    {
                        serialVersionUIDs.put(descriptor.getName(), descriptor.getSerialVersionUID());
                    }
                    // The descriptor is returned unchanged, so deserialization itself behaves as
                    // with a plain ObjectInputStream.
                    return descriptor;
                }
            };
            try
            {
                // create spooler
                Spooler spooler = new SpoolerImpl(null, stream);

                // The header is printed only after the spooler has been rebuilt, so a file that
                // fails to deserialize produces output only on standard error.
                write("Dumping '" + file + "' contents", 0);

                // GENERAL INFORMATION
                write("GENERAL INFORMATION", 4);
                write(String.format(STR_FORMAT, "Name", spooler.getName()), 8);
                write(String.format(STR_FORMAT, "Owner", spooler.getOwnerName()), 8);
                write(String.format(STR_FORMAT, "Type", spooler.getType()), 8);
                write(String.format(STR_FORMAT, "Working directory", spooler.getWorkingDirectory().getPath()), 8);

                // DATES
                write("DATES", 4);
                write(String.format(DATE_FORMAT, "Created on", spooler.creationTime()), 8);
                write(String.format(DATE_FORMAT, "Expires on", spooler.lifeTime()), 8);
                write(String.format(BOOL_FORMAT, "Can live?", spooler.canLive()), 8);

                // AGENT INFORMATION
                writeAgentInfo(spooler);

                // METADATA
                write("METADATA", 4);
                // One line per metadata entry, in the collection's iteration order.
                Collection<Spooler.Metadata> allMetadata = spooler.getAllMetadata();
                for (Spooler.Metadata metadata : allMetadata)
                {
                    final String key = metadata.getKey();
                    final String value = metadata.getValue();

                    // writing metadata
                    write(String.format(STR_FORMAT, key, value), 8);
                }

                if (verbose)
                {
                    // USER
                    write("USER", 4);
                    User user = spooler.getUser();
                    // writing user to the output
                    write(String.format(STR_FORMAT, "User", user.toString()), 8);

                    // GUESTS
                    write("GUESTS", 4);
                    Set<SpoolerGuest> guests = spooler.getGuests();
                    for (SpoolerGuest spoolerGuest : guests)
                    {
                        final Set<String> groups = spoolerGuest.getGroups();
                        String groupString = "";
                        if (groups.isEmpty())
                        {
                            groupString = "<none>";
                        }
                        else
                        {
                            for (String group : groups)
                            {
                                groupString += "'" + group + "' ";
                            }
                        }
                        write(String.format(GUEST_FORMAT, spoolerGuest.getId(), groupString), 8);
                        // attributes
                        final Map<String, String> attributes = spoolerGuest.getAttributes();
                        // Attributes are indented to 12, under their guest's line at 8.
                        if (!attributes.isEmpty())
                        {
                            for (Map.Entry<String, String> attribute : attributes.entrySet())
                            {
                                write(String.format(MAP_FORMAT, attribute.getKey(), attribute.getValue()), 12);
                            }
                        }
                    }

                    // OTHER (serialVersionUIDs)
                    write("OTHER", 4);
                    // Each recorded class is compared with the same class as loaded from the
                    // current classpath.
                    Set<Map.Entry<String, Long>> serialVersionUIDentrySet = serialVersionUIDs.entrySet();
                    for (Map.Entry<String, Long> entry : serialVersionUIDentrySet)
                    {
                        Long serializedObjectSerialVersionUID = entry.getValue();
                        String value = "" + serializedObjectSerialVersionUID;
                        // If the class cannot be loaded, ClassNotFoundException ends this file's
                        // dump at the catch below, and the closing blank line is skipped.
                        ObjectStreamClass clazz = ObjectStreamClass.lookup(Class.forName(entry.getKey()));
                        long jarSerialVersionUID = clazz.getSerialVersionUID();
                        // Example: stream value 1 against a classpath value of 2 prints "1 differs
                        // from 2 loaded from classpath".
                        if (serializedObjectSerialVersionUID.longValue() != jarSerialVersionUID)
                        {
                            value += " differs from " + jarSerialVersionUID + " loaded from classpath";
                        }
                        write(String.format(MAP_FORMAT, entry.getKey(), value), 8);
                    }
                }

                // A blank line separates the dumps of successive files.
                System.out.println();
            }
            catch (final ClassNotFoundException cnfe)
            {
                log(file, cnfe);
            }
            finally
            {
                // Closes the object stream on success and on ClassNotFoundException; the outer
                // try-with-resources then closes the file stream as well.
                stream.close();
            }
        }
        catch (final IOException ioe)
        {
            // Reached on failures opening the file, reading the stream header, deserializing or
            // closing.
            log(file, ioe);
        }
    }

    /**
     * Prints a one-line header, the stack trace and a blank line to standard error, so each
     * failing file is set apart from the next.
     */
    private static void log(final File file, final Throwable t)
    {
        System.err.println("Error loading file '" + file + "'");
        t.printStackTrace(System.err);
        System.err.println();
    }

    /**
     * The whole agent section, heading included, is omitted when the spooler has no agent.
     */
    private static void writeAgentInfo(final Spooler spooler)
    {
        AgentInfo agentInfo = spooler.getAgent();
        if ((agentInfo != null))
        {
            write("AGENT INFORMATION", 4);
            write(String.format(STR_FORMAT, "Agent name", agentInfo.getName()), 8);
            write(String.format(STR_FORMAT, "Agent SDF", agentInfo.getFile()), 8);
            write(String.format(STR_FORMAT, "Agent authority", agentInfo.getAuthority()), 8);
            write(String.format(STR_FORMAT, "Agent location", agentInfo.getUrl()), 8);
        }
    }

    /**
     * Indentation levels used by callers: 0 for the file header, 4 for section titles, 8 for
     * entries and 12 for guest attributes.
     */
    private static void write(final String string, final int spaces)
    {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < spaces; i++)
        {
            builder.append(" ");
        }
        builder.append(string);
        System.out.println(builder);
    }

    private static void printHelp()
    {
        System.out.println("Usage: SpoolerDumper [-v] [directory containing repository files|repository file]");
    }

}
