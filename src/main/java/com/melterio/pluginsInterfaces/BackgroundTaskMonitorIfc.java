package com.melterio.pluginsInterfaces;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.Mapper;

/**
 * Polls a server background task until it ends. One monitor may be initialised and executed again
 * for the next task.
 */
public interface BackgroundTaskMonitorIfc {
    void init(Mapper mapper, FileManagerBackgroundTask task, int pollIntervalMs, BackgroundTaskResultCallback callback);

    void execute();
}
