/*
 * Routes each request to the UseCase registered for the class that encloses the request's type. It
 * then runs the use case either immediately on the calling thread or as a background task handed
 * to the helper. The response, or anything thrown, is delivered to the ResponseHandler through the
 * helper's UI-thread methods. Only background runs return a controller.
 */
package com.melterio.basic;

import android.util.Log;

import com.melterio.UseCases.UseCase;
import com.melterio.UseCases.search.RecentSearches;
import com.melterio.UseCases.search.RecentSearchesUseCase;
import com.melterio.UseCases.search.SearchInFolder;
import com.melterio.UseCases.search.SearchInFolderUseCase;
import com.melterio.UseCases.sort.UpdateSortParams;
import com.melterio.UseCases.sort.UpdateSortParamsUseCase;
import com.melterio.UseCases.upload.CancelUpload;
import com.melterio.UseCases.upload.CancelUploadUseCase;
import com.melterio.UseCases.upload.ClearAllFailedUploads;
import com.melterio.UseCases.upload.ClearAllFailedUploadsUseCase;
import com.melterio.UseCases.upload.GetUploadsInfo;
import com.melterio.UseCases.upload.GetUploadsInfoUseCase;
import com.melterio.UseCases.upload.RetryFailedUpload;
import com.melterio.UseCases.upload.RetryFailedUploadUseCase;
import com.melterio.UseCases.upload.UploadFile;
import com.melterio.UseCases.upload.UploadFileUseCase;
import com.melterio.UseCases.upload.UploadFromCamera;
import com.melterio.UseCases.upload.UploadFromExternalFileSytemUseCase;
import com.melterio.pluginsInterfaces.UseCaseRunner;

import java.util.HashMap;
import java.util.Map;

public class UseCaseRunnerImpl<ResponseType> implements UseCaseRunner {

    /**
     * The registry is keyed by use-case marker classes. UploadFromCamera is served by
     * UploadFromExternalFileSytemUseCase. A use case missing from this list makes handleRequest
     * log a message and return null.
     */
    public UseCaseRunnerImpl(UseCaseRunnerHelper useCaseRunnerHelper) {
        mUseCaseRunnerHelper = useCaseRunnerHelper;
        mUseCases.put(GetUploadsInfo.class, new GetUploadsInfoUseCase());
        mUseCases.put(CancelUpload.class, new CancelUploadUseCase());
        mUseCases.put(ClearAllFailedUploads.class, new ClearAllFailedUploadsUseCase());
        mUseCases.put(RetryFailedUpload.class, new RetryFailedUploadUseCase());
        mUseCases.put(UploadFile.class, new UploadFileUseCase());
        mUseCases.put(SearchInFolder.class, new SearchInFolderUseCase());
        mUseCases.put(RecentSearches.class, new RecentSearchesUseCase());
        mUseCases.put(UpdateSortParams.class, new UpdateSortParamsUseCase());
        mUseCases.put(UploadFromCamera.class, new UploadFromExternalFileSytemUseCase());
    }

    @Override
    public <RequestType> RequestController handleRequest(final RequestType request,
                                                         final Mapper mapper, final ResponseHandler responseHandler) {
        // Key example: UploadFile.Request is nested in UploadFile, so it maps to
        // UploadFileUseCase. For a top-level request class, getEnclosingClass returns null, and
        // HashMap.get(null) finds nothing here.
        UseCase<RequestType, ResponseType> useCase = mUseCases.get(request.getClass().getEnclosingClass());

        if (null == useCase) {
            Logger.log(Log.INFO, "UseCaseRunner", "You forgot to add the use case to the use cases list");
            return null;
        }

        UseCaseRequestControllerImpl requestController = null;
        UseCase.UseCaseType useCaseType = useCase.getUseCaseType();

        // A foreground use case finishes, including its handler call, before handleRequest
        // returns. The controller stays null, so callers get nothing to cancel.
        if (UseCase.UseCaseType.FOREGROUND_USE_CASE_TYPE == useCaseType) {
            runUseCase(request, mapper, responseHandler, useCase);
        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    runUseCase(request, mapper, responseHandler, useCase);
                }
            };

            // The controller wraps the task and is itself passed as the Runnable, so background
            // execution runs through the same controller that callers receive.
            requestController = new UseCaseRequestControllerImpl(task);
            mUseCaseRunnerHelper.runInBackground(requestController, useCaseType);
        }

        return requestController;
    }

    /**
     * Catches any Throwable from startRequest or from handing off the response and routes it to
     * handleExceptionInUiThread.
     */
    public <RequestType> void runUseCase(RequestType request, Mapper mapper, ResponseHandler responseHandler, UseCase<RequestType, ResponseType> useCase) {
        try {
            ResponseType response = useCase.startRequest(request, mapper);
            mUseCaseRunnerHelper.handleResponseInUiThread(response, responseHandler);
        } catch (Throwable exception) {
            mUseCaseRunnerHelper.handleExceptionInUiThread(exception, responseHandler);
        }
    }

    private final UseCaseRunnerHelper mUseCaseRunnerHelper;
    private final Map<Class<?>, UseCase> mUseCases = new HashMap<>();

    /**
     * Supplies the threading: runInBackground executes background tasks according to the use case
     * type, and the other two methods deliver results and failures on the UI thread.
     */
    public interface UseCaseRunnerHelper {
        void runInBackground(Runnable task, UseCase.UseCaseType useCaseType);
        <ResponseType> void handleResponseInUiThread(ResponseType response, ResponseHandler responseHandler);
        void handleExceptionInUiThread(Throwable exception, ResponseHandler responseHandler);
    }

}
