/*
 * Tracks file uploads in three maps keyed by upload id (running, completed, failed) and moves each
 * task's TaskData between them as uploads start, finish, fail, are canceled or are retried. start
 * and retry build an UploadFile request from content parameters obtained through the Mapper, then
 * hand it to an EpicRunner. The response handler and progress listener created here update the
 * shared maps and push FileUploadModel snapshots to the optional listener. Each state change
 * removes a task from one map before adding it to the next. The getters copy the maps into model
 * lists for display.
 */
package com.melterio.basic;

import com.melterio.UseCases.upload.FileUploadModel;
import com.melterio.UseCases.upload.GetUploadsInfo;
import com.melterio.epics.uploadFile.UploadFile;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadManager {

    /**
     * Ids start at 0. The Mapper is not read here; EpicRunner, TimeAndDateUtils and the retriever
     * factory are looked up from it on each upload.
     */
    public UploadManager(Mapper mapper) {
        mMapper = mapper;
        mCurrentTasks = new ConcurrentHashMap<>();
        mRecentTasks = new ConcurrentHashMap<>();
        mFailedTasks = new ConcurrentHashMap<>();
        mNextUploadId = 0;
    }

    /**
     * Ids are handed out sequentially (0, 1, 2, ...) and never reused. The id is returned as soon
     * as the upload is launched; success, failure and progress arrive later through the listener.
     */
    public int start(String contentPath, String targetPath) {
        int uploadId = mNextUploadId;
        ++mNextUploadId;

        UploadFile.Request uploadRequest = getUploadRequest(contentPath, targetPath, uploadId);
        TaskData taskData = new TaskData();
        taskData.uploadId = uploadId;
        taskData.fileName = uploadRequest.fileName;
        taskData.contentPath = contentPath;
        taskData.targetPath = targetPath;
        taskData.fileSize = uploadRequest.fileSize;
        // The task must be registered before uploadFile runs, because the progress listener and
        // response handler look it up by id and expect to find it here.
        mCurrentTasks.put(uploadId, taskData);

        uploadFile(uploadRequest, taskData);
        return uploadId;
    }

    /**
     * Expects an id that is still running; it only signals the controller stored by uploadFile,
     * and the task stays in mCurrentTasks until the CANCELED callback removes it.
     */
    public void cancel(int uploadId) {
        TaskData taskData = mCurrentTasks.get(uploadId);
        taskData.epicRequestController.cancel();

        // The response handler cleans the cached upload data and notifies the UI once the canceled task ends.
    }

    /**
     * Moves a failed task back to running under its original id. A new request is built from the
     * stored paths, so the content is opened again with a new progress listener. readBytes and
     * totalBytes keep their values from the failed attempt until the first progress callback.
     */
    public void retry(int uploadId) {
        TaskData taskData = mFailedTasks.remove(uploadId);

        mCurrentTasks.put(uploadId, taskData);

        UploadFile.Request uploadRequest = getUploadRequest(taskData.contentPath, taskData.targetPath,
                uploadId);
        uploadFile(uploadRequest, taskData);
        if (mUploadUpdatesListener != null) {
            mUploadUpdatesListener.onRetryUpload(getActiveUploadModelFromTaskData(taskData));
        }
    }

    /**
     * Returns null rather than an empty list when nothing is running, so callers must check for
     * null. Each entry is a fresh model built from the current TaskData.
     */
    public List<FileUploadModel.Active> getActiveUploads() {

        int numberOfUploads = mCurrentTasks.size();
        List<FileUploadModel.Active> listOfActiveUploads = null;

        if (numberOfUploads > 0) {
            listOfActiveUploads = new ArrayList<>(numberOfUploads);

            for (Map.Entry<Integer, TaskData> uploadInfo : mCurrentTasks.entrySet()) {
                TaskData taskData = uploadInfo.getValue();
                listOfActiveUploads.add(getActiveUploadModelFromTaskData(taskData));
            }
        }

        return listOfActiveUploads;
    }

    /**
     * Also returns null when empty. Fields are copied into new Recent models, so callers never
     * hold the internal TaskData.
     */
    public List<FileUploadModel.Recent> getRecentUploads() {
        int numberOfUploads = mRecentTasks.size();
        List<FileUploadModel.Recent> listOfRecentUploads = null;

        if (numberOfUploads > 0) {
            listOfRecentUploads = new ArrayList<>(numberOfUploads);

            for (Map.Entry<Integer, TaskData> uploadInfo : mRecentTasks.entrySet()) {
                FileUploadModel.Recent recentUploadData = new FileUploadModel.Recent();
                TaskData taskData = uploadInfo.getValue();
                recentUploadData.uploadId = taskData.uploadId;
                recentUploadData.name = taskData.fileName;
                recentUploadData.time = taskData.uploadTime;
                recentUploadData.targetPath = taskData.targetPath;
                listOfRecentUploads.add(recentUploadData);
            }
        }

        return listOfRecentUploads;
    }

    /**
     * Returns null when empty. reason and message are the values recorded by handleException for a
     * non-canceled failure.
     */
    public List<FileUploadModel.Failed> getFailedUploads() {
        int numberOfUploads = mFailedTasks.size();
        List<FileUploadModel.Failed> listOfFailedUploads = null;

        if (numberOfUploads > 0) {
            listOfFailedUploads = new ArrayList<>(numberOfUploads);

            for (Map.Entry<Integer, TaskData> uploadInfo : mFailedTasks.entrySet()) {
                FileUploadModel.Failed failedUploadData = new FileUploadModel.Failed();
                TaskData taskData = uploadInfo.getValue();
                failedUploadData.uploadId = taskData.uploadId;
                failedUploadData.name = taskData.fileName;
                failedUploadData.reason = taskData.failureReason;
                failedUploadData.message = taskData.failureMessage;
                listOfFailedUploads.add(failedUploadData);
            }
        }

        return listOfFailedUploads;
    }

    public void setUploadsListener(GetUploadsInfo.UploadUpdatesListener uploadUpdatesListener) {
        mUploadUpdatesListener = uploadUpdatesListener;
    }

    /**
     * Cleared ids can no longer be passed to retry, which reads them from mFailedTasks.
     */
    public void clearAllFailedUploads() {
        mFailedTasks.clear();
        if (mUploadUpdatesListener != null) {
            mUploadUpdatesListener.clearAllFailedUploads();
        }
    }

    /**
     * Mutable record for one upload. fileSize comes from the content retriever, while totalBytes
     * and readBytes come from progress callbacks. uploadTime is set on success or failure, and the
     * failure fields are set only on non-canceled failures.
     */
    private static class TaskData {
        public int uploadId;
        public long fileSize;
        public String fileName;
        public String contentPath;
        public String targetPath;
        public long totalBytes;
        public long readBytes;
        public EpicRunner.RequestController epicRequestController;
        public long uploadTime;
        public EpicException.EpicErrorCode failureReason;
        public String failureMessage;
    }

    private void uploadFile(UploadFile.Request uploadRequest, TaskData taskData) {
        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);
        final TimeAndDateUtils timeAndDateUtils = mMapper.getValueForKey(TimeAndDateUtils.class);

        // Only the id is captured, so each callback takes the task from the map instead of holding
        // the TaskData passed in.
        final int uploadId = taskData.uploadId;
        taskData.epicRequestController = epicRunner.handleRequest(uploadRequest, mMapper, new EpicRunner.ResponseHandler<UploadFile.Response>() {
            @Override
            public void handleResponse(UploadFile.Response theResponse) {
                // On success the task leaves the running map, is stamped with the current time and
                // is moved to the recent map.
                TaskData taskData = mCurrentTasks.remove(uploadId);
                taskData.uploadTime = timeAndDateUtils.getCurrentTime();
                mRecentTasks.put(uploadId, taskData);
                if (mUploadUpdatesListener != null) {
                    mUploadUpdatesListener.onUploadSucceed(getRecentUploadModelFromTaskData(taskData));
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                TaskData taskData = mCurrentTasks.remove(uploadId);
                // A canceled task is dropped completely and goes to neither the recent nor the
                // failed map. The listener receives an Active model whose progress is the last
                // value reported.
                boolean isCanceled = (EpicException.EpicErrorCode.CANCELED == errorCode);
                if (!isCanceled) {
                    taskData.uploadTime = timeAndDateUtils.getCurrentTime();
                    taskData.failureReason = errorCode;
                    taskData.failureMessage = errorData;
                    mFailedTasks.put(uploadId, taskData);
                }
                if (mUploadUpdatesListener != null) {
                    if (isCanceled) {
                        mUploadUpdatesListener.onUploadCanceled(getActiveUploadModelFromTaskData(taskData));
                    } else {
                        mUploadUpdatesListener.onUploadFailed(getFailedUploadModelFromTaskData(taskData, errorCode));
                    }
                }
            }
        }, true);
    }

    /**
     * A new retriever is created for each call, so each start or retry gets its own input stream
     * and size. The display name comes from targetPath, not contentPath.
     */
    private UploadFile.Request getUploadRequest(String contentPath, String targetPath, int uploadId) {
        UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory = mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
        UploadContentParamsRetriever uploadContentParamsRetriever = uploadContentParamsRetrieverFactory.createNewInstance(contentPath);
        UploadFile.Request uploadRequest = new UploadFile.Request();
        uploadRequest.dstFilePath = targetPath;
        uploadRequest.fileInputStream = uploadContentParamsRetriever.getContentInputStream();
        uploadRequest.fileSize = uploadContentParamsRetriever.getContentSize();
        uploadRequest.fileName = StringUtils.hrefToFileName(targetPath);
        uploadRequest.progressListener = getUploadProgressListener(uploadId);
        return uploadRequest;
    }

    /**
     * Each callback looks the task up by id, stores the latest counts, and then pushes an Active
     * snapshot to the listener.
     */
    private UploadFile.UploadProgressListener getUploadProgressListener(final int uploadId) {
        return new UploadFile.UploadProgressListener() {
            @Override
            public void onProgress(Long total, Long readBytes) {
                TaskData taskData = mCurrentTasks.get(uploadId);
                taskData.readBytes = readBytes;
                taskData.totalBytes = total;
                if (mUploadUpdatesListener != null) {
                    mUploadUpdatesListener.onUploadProgress(getActiveUploadModelFromTaskData(taskData));
                }
            }
        };
    }

    /**
     * Percentage truncated toward zero: 250 of 1000 bytes gives 25.0, which becomes 25. Before any
     * progress both counts are 0; the float division 0/0 yields NaN, and the int cast turns that
     * into 0.
     */
    private int getTaskProgress(TaskData taskData) {
        return (int)(taskData.readBytes * 100.0F / taskData.totalBytes);
    }

    private FileUploadModel.Active getActiveUploadModelFromTaskData(TaskData taskData) {
        FileUploadModel.Active activeUploadModel = new FileUploadModel.Active();
        activeUploadModel.uploadId = taskData.uploadId;
        activeUploadModel.name = taskData.fileName;
        activeUploadModel.size = taskData.fileSize;
        activeUploadModel.progress = getTaskProgress(taskData);
        return activeUploadModel;
    }

    private FileUploadModel.Recent getRecentUploadModelFromTaskData(TaskData taskData) {
        FileUploadModel.Recent recentUploadModel = new FileUploadModel.Recent();
        recentUploadModel.uploadId = taskData.uploadId;
        recentUploadModel.name = taskData.fileName;
        recentUploadModel.time = taskData.uploadTime;
        recentUploadModel.targetPath = taskData.targetPath;
        return recentUploadModel;
    }

    /**
     * reason comes from the callback's error code, while message is read from the TaskData that
     * handleException filled in just before.
     */
    private FileUploadModel.Failed getFailedUploadModelFromTaskData(TaskData taskData, EpicException.EpicErrorCode errorCode) {
        FileUploadModel.Failed failedUploadModel = new FileUploadModel.Failed();
        failedUploadModel.uploadId = taskData.uploadId;
        failedUploadModel.name = taskData.fileName;
        failedUploadModel.reason = errorCode;
        failedUploadModel.message = taskData.failureMessage;
        return failedUploadModel;
    }

    private GetUploadsInfo.UploadUpdatesListener mUploadUpdatesListener;
    private final Mapper mMapper;
    private final ConcurrentHashMap<Integer, TaskData> mCurrentTasks; // UploadId -> task data of running uploads.
    private final ConcurrentHashMap<Integer, TaskData> mRecentTasks; // UploadId -> task data of completed uploads.
    /**
     * UploadId -> task data of uploads that failed other than by cancellation; entries wait here
     * for retry or clearAllFailedUploads.
     */
    private final ConcurrentHashMap<Integer, TaskData> mFailedTasks;
    /**
     * Only ever incremented, so a retried task keeps its original id and no other upload reuses
     * it.
     */
    private int mNextUploadId;
}
