/*
 * Describes the uploads query: the Request may carry a listener, and the Response holds three
 * lists of FileUploadModel entries.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

import java.util.List;

/**
 * Reads the active, recent and failed uploads (null lists when empty) and optionally sets the
 * listener for later changes.
 */
public interface GetUploadsInfo extends UseCase<GetUploadsInfo.Request, GetUploadsInfo.Response> {
    /**
     * Each callback hands over the model of the upload that changed; clearAllFailedUploads carries
     * none.
     */
    interface UploadUpdatesListener {
        void onRetryUpload(FileUploadModel.Active activeUpload);

        void clearAllFailedUploads();

        void onUploadSucceed(FileUploadModel.Recent recentUpload);

        void onUploadCanceled(FileUploadModel.Active activeUpload);

        void onUploadFailed(FileUploadModel.Failed failedUpload);

        void onUploadProgress(FileUploadModel.Active activeUpload);
    }

    class Request {
        /**
         * May be left null to read the lists without setting a listener.
         */
        public UploadUpdatesListener updatesListener;
    }

    class Response {
        public List<FileUploadModel.Active> listOfActiveUpload;
        public List<FileUploadModel.Recent> listOfRecentUploads;
        public List<FileUploadModel.Failed> listOfFailedUploads;
    }
}
