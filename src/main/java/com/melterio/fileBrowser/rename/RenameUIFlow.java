/*
 * Drives a rename from the dialog to the server. itemRenameClick and doSoftRename store whether
 * the item is a folder and its extension in fields that doRename and its callbacks read later, so
 * one of them must run before doRename. doSoftRename can stop at an extension warning. doRename
 * runs the epic, hands the returned background task to the monitor, and reports completion,
 * conflict, failure or an exception to the view handler.
 */
package com.melterio.fileBrowser.rename;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.epics.rename.RenameResource;
import com.melterio.epics.rename.RenameResourceParam;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.pluginsInterfaces.BackgroundTaskMonitorIfc;
import com.melterio.pluginsInterfaces.BackgroundTaskResultCallback;
import com.melterio.pluginsInterfaces.EpicRunner;

/**
 * Renames through the RenameResource epic and polls the server task. The undo toast calls doRename
 * with the old href and the new name, so the href renamed is the old href's folder plus the name.
 */
public class RenameUIFlow extends MelterioUIFlows<RenameContract.ViewHandler> implements RenameContract.RenameActionListener {

    public RenameUIFlow(Mapper mapper, RenameContract.ViewHandler uiHandler, BackgroundTaskMonitorIfc backgroundTaskMonitor) {
        super(mapper, uiHandler);
        mBackgroundTaskMonitor = backgroundTaskMonitor;
    }

    @Override
    public void itemRenameClick(ItemInfo itemInfo) {
        // A null isFolder counts as a file.
        mIsFolder = Boolean.TRUE.equals(itemInfo.isFolder);
        mExtension = itemInfo.extension;
        mUiHandler.showRenameDialog(itemInfo.href, itemInfo.name, itemInfo.extension, mIsFolder, RenameContract.ErrorType.OK);
    }

    @Override
    public void doSoftRename(String resourcePath, String resourceName, String resourceExtension, boolean isFolder, String parentHref, String newResourceName) {
        mIsFolder = isFolder;
        mExtension = resourceExtension;
        // Folders, and files whose extension is null or empty, skip the checks and go straight to
        // doRename.
        if (!isFolder && resourceExtension != null && !resourceExtension.isEmpty()) {
            String newExtension = StringUtils.getFileExtension(newResourceName);
            // A new name with no extension asks before the extension is dropped.
            if (newExtension == null) {
                mUiHandler.showRemovedExtensionDialog(resourcePath, resourceName, newResourceName);
                return;
            }
            // The comparison ignores case, so an extension "pdf" renamed to "PDF" raises no
            // dialog.
            if (!newExtension.equalsIgnoreCase(resourceExtension)) {
                mUiHandler.showChangedExtensionDialog(resourcePath, resourceName, newResourceName, newExtension);
                return;
            }
        }
        doRename(resourcePath, resourceName, parentHref, newResourceName);
    }

    @Override
    public void doRename(final String resourcePath, final String resourceName, String parentHref, final String newResourceName) {
        // Read now, because a later rename click can change the field before this task finishes.
        final boolean isFolder = mIsFolder;
        String href = resourcePath;
        // When resourceName differs from the name in resourcePath, as in the undo call, the target
        // href is rebuilt from the path's parent, a slash and the encoded resourceName.
        if (!resourceName.equals(StringUtils.hrefToFileName(resourcePath))) {
            href = StringUtils.getParentPath(resourcePath) + "/" + StringUtils.getEncodedHref(resourceName);
        }
        mUiHandler.showRenameProgress();
        RenameResource.Request request = new RenameResource.Request();
        request.renameResourceParam = new RenameResourceParam(href, newResourceName);
        mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object theResponse) {
                // The response only carries a server-side task; the outcome is known once the
                // monitor reports it.
                FileManagerBackgroundTask backgroundTask = ((RenameResource.Response) theResponse).backgroundTask;
                // init has to come before execute, which starts the monitoring.
                mBackgroundTaskMonitor.init(mMapper, backgroundTask, 300, new BackgroundTaskResultCallback() {
                    @Override
                    public void onRunning(FileManagerBackgroundTask backgroundTask) {
                    }

                    @Override
                    public void onCompleted(FileManagerBackgroundTask backgroundTask) {
                        // Every outcome hides progress before the view learns the result.
                        mUiHandler.hideActionProgress();
                        mUiHandler.onRenameComplete(resourcePath, resourceName, isFolder, newResourceName);
                    }

                    @Override
                    public void onFailed(FileManagerBackgroundTask backgroundTask) {
                        mUiHandler.hideActionProgress();
                        String failedMsg = backgroundTask.getProgressMessage();
                        // A progress message of "conflict", in any case, reopens the dialog with
                        // NAME_CONFLICT. Any other failure, a null message included, reports a
                        // null new name, which the contract treats as failed.
                        if (failedMsg != null && failedMsg.equalsIgnoreCase("conflict")) {
                            mUiHandler.showRenameDialog(resourcePath, resourceName, mExtension, isFolder, RenameContract.ErrorType.NAME_CONFLICT);
                        } else {
                            mUiHandler.onRenameComplete(resourcePath, resourceName, isFolder, null);
                        }
                    }
                });
                mBackgroundTaskMonitor.execute();
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                // A request that fails before any task exists also ends the progress first.
                mUiHandler.hideActionProgress();
                mUiHandler.handleException(errorCode, errorData);
            }
        });
    }

    private final BackgroundTaskMonitorIfc mBackgroundTaskMonitor;
    private boolean mIsFolder;
    private String mExtension;
}
