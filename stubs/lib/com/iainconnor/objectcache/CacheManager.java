// Stand-in for the object cache library's CacheManager (not served): stores objects as Gson JSON
// in a DiskCache and reads them back as the given type.
package com.iainconnor.objectcache;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

public class CacheManager {

    private static CacheManager instance;

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DiskCache diskCache;

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * One manager for the process; each call points it at the given cache.
     */
    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        if (instance == null)
            instance = new CacheManager(diskCache);
        else
            instance.diskCache = diskCache;
        return instance;
    }

    /**
     * The object stored under the key, read as typeOfT (or as classOfT when no type is given), or
     * null when nothing is stored.
     */
    public Object get(String key, Class<?> classOfT, Type typeOfT) throws IOException {
        String json = diskCache.getValue(key);
        if (json == null)
            return null;
        // Entries never expire here. The library stores an expiry time with each object and can
        // give null for stale data.
        return gson.fromJson(json, typeOfT != null ? typeOfT : classOfT);
    }

    public void put(String key, Object object) throws IOException {
        diskCache.setKeyValue(key, gson.toJson(object));
    }

    /**
     * Writes on a background thread and reports on the main thread.
     */
    public void putAsync(final String key, final Object object, final PutCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Exception failure = null;
            try {
                put(key, object);
            } catch (Exception e) {
                failure = e;
            }
            final Exception result = failure;
            mainHandler.post(() -> {
                if (callback == null)
                    return;
                if (result == null)
                    callback.onSuccess();
                else
                    callback.onFailure(result);
            });
        });
    }
}
