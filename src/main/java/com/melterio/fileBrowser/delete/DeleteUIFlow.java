/*
 * Drives a delete from the first click to its result. A click asks the view handler for
 * confirmation, and confirmation sends one DeleteResource request covering every selected name.
 * The returned background task is then polled until it completes or fails. The view handler,
 * mapper and epic runner come from MelterioUIFlows; the task monitor is the only state held here.
 * Progress is shown before the request and hidden on request error, on task failure, or through
 * the view handler on completion.
 */
package com.melterio.fileBrowser.delete;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.Mapper;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.delete.DeleteResource;
import com.melterio.epics.delete.DeleteResourceParam;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.OfflineStorage;

import java.util.LinkedList;
import java.util.List;

public class DeleteUIFlow extends MelterioUIFlows<DeleteContract.ViewHandler> implements DeleteContract.DeleteActionListener {

    private BackgroundTaskMonitorIfc mBackgroundTaskMonitorIfc;

    public DeleteUIFlow(Mapper mapper, DeleteContract.ViewHandler viewHandler, BackgroundTaskMonitor backgroundTaskMonitor) {
        super(mapper, viewHandler);
        mBackgroundTaskMonitorIfc = backgroundTaskMonitor;
    }

    @Override
    public void onItemDeleteClick(String resourcePath, String... resources) {
        mUiHandler.showAreYouSureDialog(resourcePath, resources);
    }

    @Override
    public void onConfirmDeleteClick(String resourcePath, String... resources) {
        doDelete(resourcePath, resources);
    }

    private void doDelete(final String resourcePath, final String... resources) {
        mUiHandler.showDeleteProgress();

        // Prepare request and bundle it with all deleted resources
        final List<SourceDestinationParam> deleteResourcesParam = new LinkedList<>();
        // Each name is paired with the same parent path: for path "/docs" with names "a" and "b",
        // the request carries two params, ("/docs","a") and ("/docs","b").
        for (String resource : resources) {
            deleteResourcesParam.add(new DeleteResourceParam(resourcePath, resource));
        }
        DeleteResource.Request request = new DeleteResource.Request();
        request.deleteResourcesParam = deleteResourcesParam;

        // Make the call to do the actual delete, start listening
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                final DeleteResource.Response response = (DeleteResource.Response) theResponse;
                FileManagerBackgroundTask backgroundTask = response.backgroundTask;
                // Polling is started before the offline entry for resourcePath is removed. That
                // removal happens on every successful response, whether the task later completes
                // or fails.
                getDeleteStatus(backgroundTask);

                OfflineStorage offlineStorage = mMapper.getValueForKey(OfflineStorage.class);
                offlineStorage.removeItemInfoAndDelete(resourcePath);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String data) {
                // Both the progress and the error go to the view handler; no task was created, so
                // nothing is monitored.
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(errorCode, data);
            }
        });
    }

    @Override
    public void getDeleteStatus(FileManagerBackgroundTask backgroundTask) {

        // Called in this order: init receives the task, a 500 ms interval and the callbacks, then
        // execute starts the monitor.
        mBackgroundTaskMonitorIfc.init(mMapper, backgroundTask, 500 /*ms*/, new BackgroundTaskResultCallback() {
            @Override
            public void onRunning(FileManagerBackgroundTask backgroundTask) {
            }

            @Override
            public void onCompleted(FileManagerBackgroundTask backgroundTask) {
                // The processed count is reported as the deleted count, and the file in progress
                // as the last name. A count of 0 or less is treated as a failure by the view
                // handler's contract.
                int numberOfFilesDeleted = backgroundTask.getFilesProcessed();
                String lastFileDeleted = backgroundTask.getFileInProgress();
                mUiHandler.onDeleteComplete(numberOfFilesDeleted, lastFileDeleted);
            }

            @Override
            public void onFailed(FileManagerBackgroundTask backgroundTask) {
                // A failed task only hides the progress; no message or toast is shown.
                mUiHandler.hideActionProgress();
            }
        });
        mBackgroundTaskMonitorIfc.execute();
    }
}
