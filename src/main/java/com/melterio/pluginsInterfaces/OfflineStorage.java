package com.melterio.pluginsInterfaces;

/**
 * The files kept on the device for offline access.
 */
public interface OfflineStorage {
    /** Forgets the entry for the href and deletes its local copy. */
    void removeItemInfoAndDelete(String href);
}
