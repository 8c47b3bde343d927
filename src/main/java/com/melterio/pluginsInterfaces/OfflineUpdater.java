package com.melterio.pluginsInterfaces;

/**
 * Keeps the files stored for offline access up to date. The offline screen's update action
 * refreshes a file on demand; nothing in the app asks the updater for more yet.
 */
public interface OfflineUpdater {
}
