/*
 * Polls a server-side task. execute bumps a generation counter and posts a delayed runnable on the
 * main looper, which hands the poll to a single background thread. The poll asks the mapper's
 * Session for the task's current state, treats an EpicException as failure, and posts the outcome
 * back to the main thread. There the callback hears completed, running or failed, and running
 * schedules the next poll with the returned task. Results from an older generation are dropped,
 * and init must run before execute because every poll reads the fields it sets.
 */
package com.melterio.background;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.TaskRunningStatus;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.Session;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Polls the task's status through the session every poll interval, off the main thread, and
 * answers each status on the main thread until the task completes or fails. A new init and execute
 * starts over with another task; the polls of the previous one stop.
 */
public class BackgroundTaskMonitor implements BackgroundTaskMonitorIfc {

    @Override
    public void init(Mapper mapper, FileManagerBackgroundTask task, int pollIntervalMs, BackgroundTaskResultCallback callback) {
        mMapper = mapper;
        mTask = task;
        mPollIntervalMs = pollIntervalMs;
        mCallback = callback;
    }

    @Override
    public void execute() {
        // E.g. calling execute twice gives generations 1 and 2; any result still tagged 1 is
        // ignored, and its chain ends.
        final int generation = ++mGeneration;
        // mTask is captured now, so a later init does not change the task this chain polls.
        schedulePoll(generation, mTask);
    }

    private void schedulePoll(final int generation, final FileManagerBackgroundTask task) {
        // The wait runs on the main looper; only the session call moves to the executor.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        poll(generation, task);
                    }
                });
            }
        }, mPollIntervalMs);
    }

    private void poll(final int generation, final FileManagerBackgroundTask task) {
        FileManagerBackgroundTask status;
        try {
            Session session = mMapper.getValueForKey(Session.class);
            // The returned task replaces the previous one, and the next poll uses its server and
            // id.
            status = session.getBackgroundTask(task.getServer(), task.getId());
        } catch (EpicException e) {
            Logger.log(Log.ERROR, "BackgroundTaskMonitor", "Polling task " + task.getId() + " failed: " + e.getErrorCode());
            // The original task is reused and marked FAILED, with the error code's name as its
            // message, so the callback gets the same type either way.
            status = task;
            status.setStatus(TaskRunningStatus.FAILED);
            status.setProgressMessage(e.getErrorCode().name());
        }
        final FileManagerBackgroundTask result = status;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread after the session call; a stale chain stops here,
                // calls no callback and schedules no further poll.
                if (generation != mGeneration) {
                    return;
                }
                if (TaskRunningStatus.COMPLETED == result.getStatus()) {
                    mCallback.onCompleted(result);
                } else if (TaskRunningStatus.RUNNING == result.getStatus()) {
                    mCallback.onRunning(result);
                    schedulePoll(generation, result);
                } else {
                    // Any status other than COMPLETED or RUNNING, including FAILED or null, ends
                    // polling.
                    mCallback.onFailed(result);
                }
            }
        });
    }

    private Mapper mMapper;
    private FileManagerBackgroundTask mTask;
    private int mPollIntervalMs;
    private BackgroundTaskResultCallback mCallback;
    /**
     * Volatile so the main thread sees the value written by execute.
     */
    private volatile int mGeneration;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so polls run one at a time in the order they are handed over.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
}
