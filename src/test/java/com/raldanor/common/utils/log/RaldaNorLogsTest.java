/*
 * Builds logging from an EF_ROOT whose conf/log.agent.xconf each test writes, by creating
 * RaldaNorCommonsLogFactoryImpl, then logs messages and reads the resulting files. The logkit
 * tests register RaldaNorTargetFactory as the file factory and use the product's line format. The
 * log4j test switches modes with ef.log.type. With no configuration file, the loggers are console
 * loggers. The last test drives RaldaNorRotatingStrategy directly.
 */
package com.raldanor.common.utils.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldanor.agent.RaldaNorCommonsLogFactoryImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log configurations: logkit files in the product's format that rotate by size, log4j mode,
 * the console when there is none, and the commons-logging and Hazelcast bridges.
 */
public class RaldaNorLogsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Releasing LogFactory and clearing both properties keeps one test's configuration from
     * reaching the next.
     */
    @After
    public void tearDown() {
        LogFactory.release();
        System.clearProperty("EF_ROOT");
        System.clearProperty("ef.log.type");
    }

    /** An EF_ROOT whose conf/log.agent.xconf holds the text. */
    private File root(final String xconf) throws Exception {
        final File root = folder.newFolder("efroot");
        new File(root, "conf").mkdir();
        Files.write(new File(root, "conf/log.agent.xconf").toPath(), xconf.getBytes(StandardCharsets.UTF_8));
        System.setProperty("EF_ROOT", root.getPath());
        return root;
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logkitWritesUtf8LinesThatRotateBySize() throws Exception {
        // Size rotation at 1k, keeping at most three files, with INFO level on the root category.
        final File root = root("<logkit><factories><factory type='file' class='" + RaldaNorTargetFactory.class.getName()
                + "'/></factories><targets><file id='f'><filename>${EF_ROOT}/logs/agent.log</filename>"
                + "<format type='raldanor'/><rotation type='revolving' max='3'><size>1k</size></rotation></file></targets>"
                + "<categories><category name='' log-level='INFO'><log-target id-ref='f'/></category></categories></logkit>");
        new RaldaNorCommonsLogFactoryImpl();
        final Log log = LogFactory.getLog(RaldaNorLogsTest.class);
        // Forty lines of more than 100 bytes each pass 1k several times, so at least one rotation
        // must happen; the accented letter checks UTF-8.
        for (int i = 0; i < 40; i++) {
            log.info("café " + i);
        }
        log.debug("not at INFO");
        LogFactory.release();
        final File[] files = new File(root, "logs").listFiles();
        assertTrue(files.length >= 2);
        final String last = read(new File(root, "logs/agent.log"));
        // Expected line: a date with slashes, the time as hours:minutes.seconds:milliseconds, a
        // bracket with two parts split by " -- ", the thread in brackets, then
        // class.method(file:line) and the message; (?s) lets the final .* cover the later lines.
        assertTrue(last, last.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\\.\\d\\d:\\d{3} \\[.* -- .*\\] \\[main\\]"
                + "RaldaNorLogsTest\\.logkitWritesUtf8LinesThatRotateBySize\\(RaldaNorLogsTest\\.java:\\d+\\): café \\d+\n.*"));
        // agent.log holds the newest lines, so it has the last message, and the DEBUG call is
        // dropped at INFO.
        assertTrue(last, last.contains("café 39") && !last.contains("not at INFO"));
    }

    @Test
    public void log4jModeReadsALog4jConfiguration() throws Exception {
        final File out = new File(folder.getRoot(), "log4j.log");
        root("<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
                + "<appender name='file' class='org.apache.log4j.FileAppender'><param name='File' value='" + out.getPath() + "'/>"
                + "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%p %c %m%n'/></layout>"
                + "</appender><root><priority value='info'/><appender-ref ref='file'/></root></log4j:configuration>");
        // Without this property the file is read as a logkit configuration; with it, the same file
        // is read as a log4j configuration.
        System.setProperty("ef.log.type", "log4j");
        new RaldaNorCommonsLogFactoryImpl();
        LogFactory.getLog("log4j.category").warn("through log4j");
        // The pattern "%p %c %m%n" gives the level, category and message on one line.
        assertEquals("WARN log4j.category through log4j\n", read(out));
    }

    @Test
    public void withoutAConfigurationTheLogsGoToTheConsole() throws Exception {
        // This root has no conf directory, so there is no configuration to read.
        System.setProperty("EF_ROOT", folder.getRoot().getPath());
        new RaldaNorCommonsLogFactoryImpl();
        assertTrue(LogFactory.getLog("any").getLogger() instanceof ConsoleLogger);
    }

    @Test
    public void commonsLoggingAndHazelcastRouteIntoTheLogs() throws Exception {
        final File root = root("<logkit><factories><factory type='file' class='" + RaldaNorTargetFactory.class.getName()
                + "'/></factories><targets><file id='f'><filename>${EF_ROOT}/bridges.log</filename>"
                + "<format type='raldanor'/></file></targets>"
                + "<categories><category name='' log-level='INFO'><log-target id-ref='f'/></category></categories></logkit>");
        // The commons-logging factory and HazelcastLoggerFactory both write to the same logkit
        // target.
        final org.apache.commons.logging.Log commons = new RaldaNorCommonsLogFactoryImpl().getInstance("commons");
        commons.info("from commons-logging");
        // commons-logging takes any object as the message
        commons.warn(new StringBuilder("a builder"));
        new HazelcastLoggerFactory().getLogger("hazelcast").info("from hazelcast");
        LogFactory.release();
        final String log = read(new File(root, "bridges.log"));
        assertTrue(log, log.contains("from commons-logging\n") && log.contains("a builder\n") && log.contains("from hazelcast\n"));
    }

    @Test
    public void aRotationCountBelowOneKeepsTheDefault() throws Exception {
        final File file = new File(folder.getRoot(), "zero.log");
        // A count of 0 is below one, so the default count is kept: the second nextFile call moves
        // the first file's content to zero.log.1 and returns the base file again.
        final RaldaNorRotatingStrategy strategy = new RaldaNorRotatingStrategy(file, 0);
        Files.write(strategy.nextFile().toPath(), "first".getBytes(StandardCharsets.UTF_8));
        assertEquals(file.getAbsoluteFile(), strategy.nextFile());
        assertEquals("first", read(new File(folder.getRoot(), "zero.log.1")));
    }
}
