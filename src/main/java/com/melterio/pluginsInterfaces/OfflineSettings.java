package com.melterio.pluginsInterfaces;

/**
 * The user's choices for the files kept for offline access.
 */
public interface OfflineSettings {
    int UPDATE_ON_ANY_NETWORK = 0;
    int UPDATE_ON_WIFI_ONLY = 1;

    /** UPDATE_ON_ANY_NETWORK until another mode is stored. */
    int getUpdateMode();

    void storeUpdateMode(int updateMode);
}
