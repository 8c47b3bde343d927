package com.melterio.basic;

import com.melterio.pluginsInterfaces.UseCaseRunner;

/**
 * Wraps a use case task: a task canceled before it runs never runs.
 */
public class UseCaseRequestControllerImpl implements UseCaseRunner.RequestController, Runnable {

    public UseCaseRequestControllerImpl(Runnable task) {
        mTask = task;
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void run() {
        if (!mCanceled) {
            mTask.run();
        }
    }

    private final Runnable mTask;
    private volatile boolean mCanceled;
}
