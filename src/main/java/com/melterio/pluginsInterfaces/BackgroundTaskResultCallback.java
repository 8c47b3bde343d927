package com.melterio.pluginsInterfaces;

import com.melterio.basic.FileManagerBackgroundTask;

/**
 * Answers of a BackgroundTaskMonitor, on the main thread.
 */
public interface BackgroundTaskResultCallback {
    void onRunning(FileManagerBackgroundTask task);

    void onCompleted(FileManagerBackgroundTask task);

    void onFailed(FileManagerBackgroundTask task);
}
