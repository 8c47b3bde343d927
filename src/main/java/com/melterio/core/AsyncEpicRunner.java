/*
 * Maps each request to its epic through the interface that encloses the request's class, runs the
 * epic on one of two thread pools, and delivers at most one answer per request through a
 * Controller. A lookup failure, a worker's result and a cancel all race for the Controller's
 * single answer slot. The returned RequestController is the caller's only way to cancel. Epic
 * instances are created once in the constructor and shared by every request of their kind,
 * possibly at the same time.
 */
package com.melterio.core;

import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.epics.Epic;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.copy.CopyResourceEpic;
import com.melterio.epics.delete.DeleteResource;
import com.melterio.epics.delete.DeleteResourceEpic;
import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.epics.downloadFile.DownloadFileEpic;
import com.melterio.epics.getSessionParams.GetSessionParams;
import com.melterio.epics.getSessionParams.GetSessionParamsEpic;
import com.melterio.epics.link.PublicLink;
import com.melterio.epics.link.PublicLinkEpic;
import com.melterio.epics.loadResource.LoadResource;
import com.melterio.epics.loadResource.LoadResourceEpic;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.OpenFolderEpic;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.navigation.ValidatePassphraseEpic;
import com.melterio.epics.rename.RenameResource;
import com.melterio.epics.rename.RenameResourceEpic;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.resolveServer.ResolveServerEpic;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.signIn.SignInEpic;
import com.melterio.epics.startApp.StartApp;
import com.melterio.epics.startApp.StartAppEpic;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.epics.uploadFile.UploadFileEpic;
import com.melterio.pluginsInterfaces.EpicRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Finds the epic by the interface that encloses the request class, runs it on a worker thread and
 * answers on the main thread. A canceled request answers CANCELED at once and its late result is
 * dropped; RESPONSE_TOO_LATE_PLEASE_IGNORE is dropped too.
 */
public class AsyncEpicRunner<T> implements EpicRunner {

    public AsyncEpicRunner(Mapper mapper) {
        mMapper = mapper;
        // Keys are the enclosing interfaces, so a request class nested in SignIn finds SignInEpic;
        // a new epic needs its own line here.
        mEpics.put(StartApp.class, new StartAppEpic());
        mEpics.put(SignIn.class, new SignInEpic());
        mEpics.put(ResolveServer.class, new ResolveServerEpic());
        mEpics.put(GetSessionParams.class, new GetSessionParamsEpic());
        mEpics.put(OpenFolder.class, new OpenFolderEpic());
        mEpics.put(ValidatePassphrase.class, new ValidatePassphraseEpic());
        mEpics.put(CopyResource.class, new CopyResourceEpic());
        mEpics.put(DeleteResource.class, new DeleteResourceEpic());
        mEpics.put(RenameResource.class, new RenameResourceEpic());
        mEpics.put(DownloadFile.class, new DownloadFileEpic());
        mEpics.put(LoadResource.class, new LoadResourceEpic());
        mEpics.put(UploadFile.class, new UploadFileEpic());
        mEpics.put(PublicLink.class, new PublicLinkEpic());
    }

    @Override
    public <R> RequestController handleRequest(Object request, Mapper mapper, ResponseHandler<R> responseHandler) {
        return handleRequest(request, mapper, responseHandler, false);
    }

    @Override
    public <R> RequestController handleRequest(final Object request, Mapper mapper,
                                               final ResponseHandler<R> responseHandler, boolean isLongRunning) {
        // A null mapper falls back to the one given to the constructor.
        final Mapper requestMapper = (mapper != null) ? mapper : mMapper;
        // request must not be null. A top-level request class has no enclosing class, so it finds
        // no epic.
        final Epic<Object, Object> epic = mEpics.get(request.getClass().getEnclosingClass());
        final Controller controller = new Controller(responseHandler);
        if (epic == null) {
            Logger.log(Log.ERROR, "AsyncEpicRunner", "No epic for " + request.getClass().getName());
            // An unmatched request is answered at once with INTERNAL_ERROR and its class name, and
            // nothing runs. A cancel on its controller then has no visible effect, because the
            // answer slot is already taken.
            controller.deliverException(EpicException.EpicErrorCode.INTERNAL_ERROR, request.getClass().getName());
            return controller;
        }
        // Long-running requests use the cached pool, so they never hold one of the four fixed
        // threads that ordinary requests wait for.
        ExecutorService executor = isLongRunning ? mLongRunningExecutor : mExecutor;
        // mFuture is set only after submit returns. A cancel before that point still claims the
        // answer with CANCELED but cannot interrupt the worker.
        controller.mFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    controller.deliverResponse(epic.startRequest(request, requestMapper));
                } catch (EpicException e) {
                    controller.deliverException(e.getErrorCode(), e.getErrorData());
                } catch (NetworkOnMainThreadException e) {
                    // Android's main-thread network exception gets its own error code instead of
                    // INTERNAL_ERROR.
                    controller.deliverException(EpicException.EpicErrorCode.NETWORK_ON_MAIN_THREAD, null);
                } catch (Throwable e) {
                    // Catching Throwable means even an Error is logged and reaches the handler
                    // instead of ending the task unanswered.
                    Logger.log(Log.ERROR, "AsyncEpicRunner", "Epic failed: " + e);
                    controller.deliverException(EpicException.EpicErrorCode.INTERNAL_ERROR, String.valueOf(e));
                }
            }
        });
        return controller;
    }

    private class Controller implements RequestController {

        Controller(ResponseHandler<?> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        public void cancel() {
            // CANCELED is taken first, so the interrupted worker's own answer comes too late.
            deliverException(EpicException.EpicErrorCode.CANCELED, null);
            Future<?> future = mFuture;
            if (future != null) {
                // cancel(true) interrupts a running worker; anything the worker delivers
                // afterwards loses to the CANCELED answer already taken.
                future.cancel(true);
            }
        }

        void deliverResponse(final Object response) {
            deliver(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    ((ResponseHandler<Object>) mResponseHandler).handleResponse(response);
                }
            });
        }

        void deliverException(final EpicException.EpicErrorCode errorCode, final String errorData) {
            // This code is dropped without taking the answer slot, so a later answer for the same
            // request can still be delivered.
            if (EpicException.EpicErrorCode.RESPONSE_TOO_LATE_PLEASE_IGNORE == errorCode) {
                return;
            }
            deliver(new Runnable() {
                @Override
                public void run() {
                    mResponseHandler.handleException(errorCode, errorData);
                }
            });
        }

        /** Only the first answer of a request reaches its handler. */
        private synchronized void deliver(Runnable answer) {
            // mAnswered is read and set under this controller's lock, so two threads cannot both
            // deliver. The answer is posted even from the main thread, so the handler runs after
            // the caller returns.
            if (mAnswered || mResponseHandler == null) {
                return;
            }
            mAnswered = true;
            mUiHandler.post(answer);
        }

        private final ResponseHandler<?> mResponseHandler;
        private volatile Future<?> mFuture;
        private boolean mAnswered;
    }

    private final Mapper mMapper;
    private final Map<Class<?>, Epic> mEpics = new HashMap<>();
    /**
     * Four threads serve ordinary requests, and any others wait in the executor's unbounded queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
    private final ExecutorService mLongRunningExecutor = Executors.newCachedThreadPool();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
}
