package com.melterio.pluginsInterfaces;

/**
 * Keeps the files stored for offline access up to date: the offline screen's update action
 * refreshes a file on demand, the updater each changed file when a connection comes.
 */
public interface OfflineUpdater {
}
