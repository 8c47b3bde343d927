/*
 * Lets the shared use-case runner use Android threads: work goes to one cached thread pool, and
 * answers and errors reach the main thread through runOnUiThread. An error reaches the handler as
 * an error code plus a data string.
 */
package com.melterio.core;

import android.os.Handler;
import android.os.Looper;

import com.melterio.UseCases.UseCase;
import com.melterio.basic.EpicException;
import com.melterio.basic.UseCaseRunnerImpl;
import com.melterio.pluginsInterfaces.UseCaseRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background use cases on a worker pool and answers on the main thread. A null handler
 * means the caller wants no answer.
 */
public class AndroidUseCaseRunnerHelper implements UseCaseRunnerImpl.UseCaseRunnerHelper {

    @Override
    public void runInBackground(Runnable task, UseCase.UseCaseType useCaseType) {
        // useCaseType is ignored, and every task shares the unbounded cached pool, which reuses an
        // idle thread or starts a new one.
        mExecutor.execute(task);
    }

    @Override
    public <ResponseType> void handleResponseInUiThread(final ResponseType response, final UseCaseRunner.ResponseHandler responseHandler) {
        if (responseHandler == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                responseHandler.handleResponse(response);
            }
        });
    }

    @Override
    public void handleExceptionInUiThread(Throwable exception, final UseCaseRunner.ResponseHandler responseHandler) {
        if (responseHandler == null) {
            return;
        }
        final EpicException.EpicErrorCode errorCode;
        final String errorData;
        if (exception instanceof EpicException) {
            errorCode = ((EpicException) exception).getErrorCode();
            errorData = ((EpicException) exception).getErrorData();
        } else {
            // Any other throwable becomes INTERNAL_ERROR with its toString text, such as
            // "java.lang.IllegalStateException: busy".
            errorCode = EpicException.EpicErrorCode.INTERNAL_ERROR;
            errorData = String.valueOf(exception);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                responseHandler.handleException(errorCode, errorData);
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // On the main thread the answer runs at once, before this method returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUiHandler.post(runnable);
        }
    }

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
}
