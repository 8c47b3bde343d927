/*
 * Runs the copy and move flow between the view handler and the request runner. A copy or move
 * click opens the folder chooser with a handler that sends a copy request once a folder is picked.
 * The background task in the response is then watched by the task monitor, whose callbacks hide
 * progress and report either completion or a name conflict. Conflict choices mark the task's
 * cursor and resend the request along the same path, so a conflict can repeat until the task
 * completes or fails for another reason.
 */
package com.melterio.fileBrowser.copy;

import android.support.annotation.NonNull;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.epics.copy.CopyResource;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.OfflineStorage;

import java.util.LinkedList;
import java.util.List;

public class CopyUIFlows extends MelterioUIFlows<CopyContract.ViewHandler> implements CopyContract.ActionsListener {
    private BackgroundTaskMonitorIfc mBackgroundTaskMonitorIfc;
    /**
     * The monitor is kept as its interface type; getTaskStatus sets it up for each task and then
     * runs it.
     */
    public CopyUIFlows(Mapper mapper, CopyContract.ViewHandler uiHandler,BackgroundTaskMonitor backgroundTaskMonitor) {
        super(mapper, uiHandler);
        mBackgroundTaskMonitorIfc =  backgroundTaskMonitor;
    }

    @Override
    public void itemCopyClick(final ItemInfo itemInfo) {
        mUiHandler.showChooseFolderActivity(CopyResource.CopyMoveType.COPY,itemInfo, getOnFolderChooseHandler(CopyResource.CopyMoveType.COPY,itemInfo.name,itemInfo.href));
    }

    @NonNull
    public CopyContract.OnFolderChooseHandler getOnFolderChooseHandler(final CopyResource.CopyMoveType cmdType,final String itemName,final String itemHref) {
        return new CopyContract.OnFolderChooseHandler() {
            @Override
            public void onFolderChooseDone(String theFolder) {
                doCopy(cmdType,null,theFolder,itemName,itemHref);
            }
        };
    }

    @Override
    public void itemMoveClick(final ItemInfo itemInfo) {
        mUiHandler.showChooseFolderActivity(CopyResource.CopyMoveType.MOVE,itemInfo, getOnFolderChooseHandler(CopyResource.CopyMoveType.MOVE,itemInfo.name,itemInfo.href));
    }

    /**
     * Every href in itemHref gets the same destination: the chosen folder, a slash, then the
     * encoded item name. For folder "/docs" the target is "/docs/" followed by the encoded name.
     * The callers here always pass exactly one href.
     */
    private void doCopy(CopyResource.CopyMoveType copyMoveType, ResourceActionCursor cursor, String theFolder, String itemName, String... itemHref) {
        mUiHandler.showCopyMoveProgress(copyMoveType);
        List<SourceDestinationParam> copyResourcesParam = new LinkedList<SourceDestinationParam>();
        for (String href : itemHref)
            copyResourcesParam.add(new SourceDestinationParam(href, theFolder + "/" + StringUtils.getEncodedHref(itemName)));

        final CopyResource.Request request = new CopyResource.Request();
        request.copyResourcesParam = copyResourcesParam;
        request.cursor = cursor;
        request.copyMoveType = copyMoveType;
        // On success the returned background task is handed to getTaskStatus for monitoring. On
        // error, progress is hidden before the view shows the error.
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                CopyResource.Response response = (CopyResource.Response) theResponse;
                FileManagerBackgroundTask backgroundTask = response.backgroundTask;
                getTaskStatus(request.copyMoveType,backgroundTask);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                super.handleException(errorCode, errorData);
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(errorCode, errorData);
            }
        });
    }

    @Override
    public void getTaskStatus(final CopyResource.CopyMoveType copyMoveType, FileManagerBackgroundTask backgroundTask) {
        // The callback is set up by init before execute is called. onRunning does nothing, so
        // progress stays on screen until completion or failure.
        mBackgroundTaskMonitorIfc.init(mMapper, backgroundTask, 300, new BackgroundTaskResultCallback() {
                    @Override
                    public void onRunning(FileManagerBackgroundTask backgroundTask) {

                    }

                    @Override
                    public void onCompleted(FileManagerBackgroundTask backgroundTask) {
                        mUiHandler.hideActionProgress();
                        // A completed task with no source resource on its cursor only hides
                        // progress and shows no message.
                        if (backgroundTask.getCursor().getSrcResource() != null) {
                            String srcName = backgroundTask.getCursor().getSrcResource().name;
                            String dstHref = StringUtils.decodeString(backgroundTask.getCursor().getDestResource().href);
                            mUiHandler.onCopyMoveComplete(copyMoveType,srcName, dstHref);
                            // The source href is removed from offline storage only after a move
                            // completes, so a failed or conflicted move leaves the stored item in
                            // place.
                            if (copyMoveType == CopyResource.CopyMoveType.MOVE){
                                OfflineStorage offlineStorage = mMapper.getValueForKey(OfflineStorage.class);
                                offlineStorage.removeItemInfoAndDelete(backgroundTask.getCursor().getSrcResource().href);
                            }
                        }
                    }

                    @Override
                    public void onFailed(FileManagerBackgroundTask backgroundTask) {
                        mUiHandler.hideActionProgress();
                        String failedMsg = backgroundTask.getProgressMessage();
                        // Only a progress message equal to "conflict", ignoring case, opens the
                        // dialog, with the message stored as the cursor's error type; any other
                        // failure only hides progress. This object is the dialog's listener, so
                        // its choices come back to the three conflict methods below.
                        if (failedMsg.toLowerCase().equals("conflict")) {
                            backgroundTask.getCursor().errorType = failedMsg;
                            mUiHandler.showConflictDialog(copyMoveType, CopyUIFlows.this, backgroundTask.getCursor());
                        }
                    }
                });
        mBackgroundTaskMonitorIfc.execute();
    }


    @Override
    public void renameConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor) {
        // Each conflict choice writes its handler word onto the cursor and resends the request
        // with it. The target folder is the parent path of the conflicting destination, and doCopy
        // appends the encoded source name to it again.
        cursor.handler = "Rename";
        doCopy(requestType,cursor,StringUtils.getParentPath(cursor.getDestResource().href), cursor.getSrcResource().name, cursor.getSrcResource().href);
    }

    @Override
    public void replaceConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor) {
        cursor.handler = "Override";
        doCopy(requestType,cursor,StringUtils.getParentPath(cursor.getDestResource().href), cursor.getSrcResource().name, cursor.getSrcResource().href);
    }

    @Override
    public void skipConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor) {
        cursor.handler = "Skip";
        doCopy(requestType,cursor,StringUtils.getParentPath(cursor.getDestResource().href), cursor.getSrcResource().name, cursor.getSrcResource().href);
    }
}
