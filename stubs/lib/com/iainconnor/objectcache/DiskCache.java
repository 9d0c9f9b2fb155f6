// Stand-in for the object cache library's DiskCache (not served): string entries on disk, kept
// by the served DiskLruCache within the given size.
package com.iainconnor.objectcache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class DiskCache {

    /**
     * Callers make a DiskCache for each access, so each directory's journal is opened once and
     * shared.
     */
    private static final Map<String, DiskLruCache> OPEN_CACHES = new HashMap<>();

    private final File directory;
    private final int appVersion;
    private final long maxSize;

    public DiskCache(File directory, int appVersion, int maxSize) throws IOException {
        this.directory = directory;
        this.appVersion = appVersion;
        this.maxSize = maxSize;
        cache();
    }

    private DiskLruCache cache() throws IOException {
        synchronized (OPEN_CACHES) {
            String path = directory.getAbsolutePath();
            DiskLruCache cache = OPEN_CACHES.get(path);
            if (cache == null || cache.isClosed()) {
                cache = DiskLruCache.open(directory, appVersion, 1, maxSize);
                OPEN_CACHES.put(path, cache);
            }
            return cache;
        }
    }

    /**
     * The stored text, or null when the key has no entry.
     */
    public String getValue(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache().get(toFileKey(key));
        if (snapshot == null)
            return null;
        try {
            return snapshot.getString(0);
        } finally {
            snapshot.close();
        }
    }

    public void setKeyValue(String key, String value) throws IOException {
        DiskLruCache.Editor editor = cache().edit(toFileKey(key));
        if (editor == null)
            throw new IOException("entry is being written: " + key);
        try {
            editor.set(0, value);
            editor.commit();
        } catch (IOException e) {
            editor.abort();
            throw e;
        }
    }

    /**
     * Removes every entry.
     */
    public void clearCache() throws IOException {
        synchronized (OPEN_CACHES) {
            cache().delete();
        }
    }

    /**
     * DiskLruCache takes only [a-z0-9_-] keys of up to 64 characters, so a key is stored under its
     * SHA-1 in hex.
     */
    private static String toFileKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
