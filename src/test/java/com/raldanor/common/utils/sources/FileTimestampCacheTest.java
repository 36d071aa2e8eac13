/*
 * Tests the shared FileTimestampCache singleton and the file sources that consult it. One test
 * turns the directory given to SdfTreeSource into a plain file and expects the source to report a
 * change. Another moves a file's modification time back a minute and polls the cache until it sees
 * the new value, after which FileSource must report a change. A missing file gets timestamp -1,
 * does not exist for the cache, and cannot become a FileSource. Every test shares the singleton,
 * so its watcher threads are closed once, after all tests.
 */
package com.raldanor.common.utils.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTimestampCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @AfterClass
    public static void stopWatchers() {
        // the watcher threads are not daemons
        FileTimestampCache.getInstance().close();
    }

    @Test
    public void aTreeReplacedByAFileCountsAsModified() throws Exception {
        final File tree = folder.newFolder("tree");
        final SdfTreeSource source = new SdfTreeSource(tree);
        assertFalse(source.wasModified());
        assertTrue(tree.delete());
        Files.write(tree.toPath(), "<a/>".getBytes("UTF-8"));
        assertTrue(source.wasModified());
    }

    @Test
    public void fileSourceSeesAChangeThroughTheCache() throws Exception {
        final File dir = folder.getRoot();
        final File file = new File(dir, "a.xml");
        Files.write(file.toPath(), "<a/>".getBytes("UTF-8"));
        final FileTimestampCache cache = FileTimestampCache.getInstance();

        final FileSource source = new FileSource(file);
        assertEquals(file.lastModified(), cache.getTimestamp(file));
        assertFalse(source.wasModified());

        // Moving the time back 60000 ms gives a value that must differ from the cached one, even
        // on file systems with coarse timestamps.
        final long changed = file.lastModified() - 60000;
        assertTrue(file.setLastModified(changed));
        // a watch event or the 2 s expiry refreshes the entry
        final long deadline = System.currentTimeMillis() + 10000;
        // The loop waits at most about 10 s, checking every 100 ms, and the assert below reports a
        // timeout as a wrong timestamp.
        while (cache.getTimestamp(file) != changed && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(changed, cache.getTimestamp(file));
        assertTrue(source.wasModified());

        assertTrue(file.delete());
        final File missing = new File(dir, "missing.xml");
        assertEquals(-1, cache.getTimestamp(missing));
        assertFalse(cache.exists(missing));
    }

    @Test(expected = SourceCreateException.class)
    public void aMissingFileIsNoSource() throws SourceCreateException {
        new FileSource(new File(folder.getRoot(), "none.xml"));
    }
}
