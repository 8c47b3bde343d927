package com.melterio.core;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.melterio.pluginsInterfaces.ResourceCache;

/**
 * Keeps the most recently used resources (preview bitmaps) within a size budget in kilobytes.
 */
public class AndroidResourceCache implements ResourceCache {

    public AndroidResourceCache(int sizeKB) {
        mCache = new LruCache<String, Object>(Math.max(1, sizeKB)) {
            @Override
            protected int sizeOf(String key, Object value) {
                // A bitmap counts by its bytes; anything else as one kilobyte.
                if (value instanceof Bitmap) {
                    return Math.max(1, ((Bitmap) value).getByteCount() / 1024);
                }
                return 1;
            }
        };
    }

    /** A null key or resource is not cached. */
    @Override
    public void addToCache(String key, Object resource) {
        if (key != null && resource != null) {
            mCache.put(key, resource);
        }
    }

    @Override
    public Object getFromCache(String key) {
        return key != null ? mCache.get(key) : null;
    }

    @Override
    public void clear() {
        mCache.evictAll();
    }

    private final LruCache<String, Object> mCache;
}
