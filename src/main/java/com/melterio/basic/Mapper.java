package com.melterio.basic;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's service registry, keyed by the class (usually the interface) a service is looked up
 * by. A missing key reads as null, and null is a value that may be stored. Worker threads add to it
 * while the UI reads, so every access is synchronized.
 */
public class Mapper {

    public synchronized <T> void addValueForKey(Class<T> key, Object value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getValueForKey(Class<T> key) {
        return (T) mValues.get(key);
    }

    private final Map<Class<?>, Object> mValues = new HashMap<>();
}
