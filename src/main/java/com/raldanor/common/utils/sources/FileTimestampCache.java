/*
 * Caches each file's last-modified time in a process-wide singleton, using -1 for a missing or
 * unreadable file. Lookups go through a Guava LoadingCache of up to 1000 paths. Loading an entry
 * also registers the file's parent directory with a watch service for its file system, which has
 * one FileSystemEventManager and background thread. When a watched directory reports a change,
 * that thread reloads the cached paths it names. When the directory's watch key becomes invalid,
 * the thread drops the cached paths recorded under it, and expiry covers anything the watcher
 * misses. close stops the watchers and empties the cache.
 */
package com.raldanor.common.utils.sources;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * A caching system to store the file lastModified timestamp for file system files. The cache can
 * notify itself on file updates to refresh entries, and will not store result for a long period of
 * time to try to make sure timestamps are updated.
 *
 */
public class FileTimestampCache {
    /**
     * Seconds an entry lives after it was loaded or refreshed, read from a system property that
     * defaults to 2. A value of 0 makes getTimestamp read the file system directly, and no
     * directory is watched.
     */
    private final int writeExpirationSeconds;
    /**
     * Access-based expiry, which defaults to the write expiry; createFileCache applies it only
     * when it is longer than the write expiry.
     */
    private final int accessExpirationSeconds;
    /**
     * Built eagerly, so the two system properties are read once, when the class is initialised.
     */
    private static final FileTimestampCache instance = new FileTimestampCache();

    public static FileTimestampCache getInstance() {
        return instance;
    }

    /**
     * One event manager per file system, created lazily by getFileSystemEventManager and walked by
     * close.
     */
    private final Map<FileSystem, FileSystemEventManager> fileSystemEventManagerMap =
            new ConcurrentHashMap<>();
    private final LoadingCache<Path, CachedFileInfo> fileCache;

    private FileTimestampCache() {
        writeExpirationSeconds =
                Integer.parseInt(System.getProperty("ef.file.watcher.cache.expire.after.write", "2"));

        accessExpirationSeconds = Integer.parseInt(System.getProperty("ef.file.watcher.cache.expire.after.access",
                String.valueOf(writeExpirationSeconds)));

        fileCache = createFileCache();
    }

    public boolean exists(File file) {
        return getTimestamp(file) != -1;
    }

    public long getTimestamp(File file) {
        // Uncached route: a file that cannot be read counts as missing and gets -1.
        if (writeExpirationSeconds == 0) {
            if (file.canRead()) {
                return file.lastModified();
            } else {
                return -1;
            }
        } else {
            try {
                // A miss runs the loader, which starts watching the file's directory and reads the
                // timestamp; a failed load is reported as a missing file.
                return fileCache.get(file.toPath()).lastModified;
            } catch (ExecutionException e) {
                return -1;
            }
        }
    }

    public String stats() {
        // cleanUp first removes expired entries, so the reported size reflects only live ones.
        fileCache.cleanUp();
        String result = "FileSystems: " + fileSystemEventManagerMap.size() + "\n";
        result += "Files      : " + fileCache.size() + " " + fileCache.stats() + "\n";
        return result;
    }

    private static class CachedFileInfo {
        final long lastModified;

        public CachedFileInfo(final File file) {
            // File.lastModified gives 0 when the file does not exist or an I/O error occurs, and
            // that 0 is mapped to the -1 the rest of the class uses.
            final long lastModified = file.lastModified();

            if (lastModified == 0) { // Non-existent file
                this.lastModified = -1;
            } else {
                this.lastModified = lastModified;
            }
        }
    }

    public void close() {
        // Holding the same lock that guards manager creation keeps a new manager from being added
        // while the existing ones are closed. The managers stay in the map, so a later load
        // reaches a closed service, and the loader ignores the resulting exception.
        synchronized (fileSystemEventManagerMap) {
            Collection<Map.Entry<FileSystem, FileSystemEventManager>> values =
                    fileSystemEventManagerMap.entrySet();

            for (Map.Entry<FileSystem, FileSystemEventManager> fileSystemEventManagerEntry : values) {
                fileSystemEventManagerEntry.getValue().close();
            }
        }

        // Dropping every entry makes the next lookups read from disk again.
        fileCache.invalidateAll();
    }

    private FileSystemEventManager getFileSystemEventManager(final FileSystem fileSystem) {
        // Double-checked creation: the concurrent map makes the unlocked check safe, and the
        // locked recheck creates only one manager, and so one watch thread, per file system.
        if (!fileSystemEventManagerMap.containsKey(fileSystem)) {
            synchronized (fileSystemEventManagerMap) {
                if (!fileSystemEventManagerMap.containsKey(fileSystem)) {
                    fileSystemEventManagerMap.put(
                            fileSystem, new FileSystemEventManager(fileSystem, fileCache));
                }
            }
        }
        return fileSystemEventManagerMap.get(fileSystem);
    }

    private LoadingCache<Path, CachedFileInfo> createFileCache() {
        CacheLoader<Path, CachedFileInfo> cacheLoader =
                new CacheLoader<Path, CachedFileInfo>() {
                    @Override
                    public CachedFileInfo load(Path file) throws IOException {
                        // With a zero write expiry getTimestamp never consults the cache, so no
                        // watch is set up here.
                        if (writeExpirationSeconds > 0) {
                            try {
                                // Watch failures are ignored: the timestamp is still cached, and
                                // expiry alone keeps it current.
                                getFileSystemEventManager(file.getFileSystem()).register(file);
                            } catch (ClosedWatchServiceException e) {
                                // Ignore
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                        return new CachedFileInfo(file.toFile());
                    }
                };
        final CacheBuilder<Object, Object> cacheBuilder =
                CacheBuilder.newBuilder().maximumSize(1000);

        // Example: write 2 and access 10 adds a 10-second access expiry, while the default access
        // value, equal to write, leaves only the write expiry.
        if (accessExpirationSeconds > writeExpirationSeconds) {
            cacheBuilder.expireAfterAccess(accessExpirationSeconds, TimeUnit.SECONDS);
        }

        cacheBuilder.expireAfterWrite(writeExpirationSeconds, TimeUnit.SECONDS);

        return cacheBuilder.build(cacheLoader);
    }

    private static class FileSystemEventManager {
        /**
         * Maps each watched directory to the cached files registered under it, so those files can
         * be invalidated when the directory's key turns invalid. It is synchronized because loads
         * and the watch thread use it concurrently.
         */
        private final SetMultimap<Path, Path> directoryFilesMap =
                Multimaps.synchronizedSetMultimap(HashMultimap.<Path, Path>create());
        private final Thread thread;
        private final LoadingCache<Path, CachedFileInfo> fileCache;
        private final WatchService service;

        FileSystemEventManager(FileSystem fileSystem, LoadingCache<Path, CachedFileInfo> fileCache) {
            this.fileCache = fileCache;
            // The thread is created first but started only after service is assigned, since its
            // loop reads service.
            thread = createWatchThread();

            try {
                service = fileSystem.newWatchService();
                thread.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        void register(final Path file) throws IOException {
            final Path directory = file.getParent();
            if (directory == null) {
                // a bare relative name or a root has no parent directory to watch
                return;
            }
            directoryFilesMap.put(directory, file);
            // Registering a directory that is already watched returns its existing key, so each
            // further file in that directory only adds a map entry.
            directory.register(
                    this.service,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        }

        private Thread createWatchThread() {
            return new Thread() {
                @Override
                public void run() {
                    try {
                        WatchKey key;

                        while (true) {
                            key = service.take(); // Blocks until something has changed

                            if (key != null) {
                                final Path parent = (Path) key.watchable();

                                if (key.isValid()) {
                                    // Each event names a path relative to the watched directory;
                                    // for example, a change to a.xml under /data resolves to
                                    // /data/a.xml.
                                    for (WatchEvent<?> event : key.pollEvents()) {
                                        final Path relative = (Path) event.context();
                                        if (relative == null) {
                                            // an overflow: the lost events are left to the expiry
                                            continue;
                                        }
                                        final Path p = parent.resolve(relative);
                                        // Only paths already cached are reloaded, so events for
                                        // other files in the directory do not fill the cache;
                                        // refresh reloads the entry through the loader, which
                                        // reads the new timestamp.
                                        if (fileCache.getIfPresent(p) != null) {
                                            fileCache.refresh(p);
                                        }
                                    }
                                    // Without reset the key is not queued again, and no further
                                    // events for this directory would arrive.
                                    key.reset();
                                } else {
                                    // The directory has been moved, deleted, or the key has been cancelled
                                    fileCache.invalidateAll(directoryFilesMap.get(parent));
                                }
                            }
                        }
                    } catch (ClosedWatchServiceException ex) {
                        // Ignore
                    } catch (InterruptedException ex) {
                        // Shutting down
                        try {
                            // Closing the service here releases the watches when the thread is
                            // stopped by interruption.
                            service.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            };
        }

        void close() {
            try {
                // Closing the service makes a blocked take throw ClosedWatchServiceException,
                // which ends the thread's loop.
                service.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            thread.interrupt();
        }
    }
}
