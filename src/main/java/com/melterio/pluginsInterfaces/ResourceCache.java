/*
 * Keyed store of any objects: add, look up by key, or empty.
 */
package com.melterio.pluginsInterfaces;

public interface ResourceCache {
    void addToCache(String key, Object resource);

    Object getFromCache(String key);

    void clear();
}
