package com.melterio.basic;

import com.melterio.pluginsInterfaces.UseCaseRunner;

/**
 * Wraps a use case task, as the controller UseCaseRunnerImpl returns and the Runnable it runs.
 */
public class UseCaseRequestControllerImpl implements UseCaseRunner.RequestController, Runnable {

    public UseCaseRequestControllerImpl(Runnable task) {
        mTask = task;
    }

    @Override
    public void run() {
        mTask.run();
    }

    private final Runnable mTask;
}
