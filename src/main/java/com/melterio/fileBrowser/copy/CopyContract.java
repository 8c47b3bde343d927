/*
 * Declares the callbacks that join the copy/move logic to its screen. The logic asks a ViewHandler
 * to pick a folder, show or hide progress, report errors, show a name conflict or announce
 * completion. The screen calls back into an ActionsListener for copy, move and conflict choices.
 * An OnFolderChooseHandler passed to showChooseFolderActivity carries the chosen folder back.
 */
package com.melterio.fileBrowser.copy;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.epics.copy.CopyResource;

public interface CopyContract  {
    interface ViewHandler{
        void showChooseFolderActivity(CopyResource.CopyMoveType copyMoveType,ItemInfo itemInfo, OnFolderChooseHandler onFolderChooseHandler);
        void showCopyMoveProgress(CopyResource.CopyMoveType copyMoveType);
        void showConflictDialog(CopyResource.CopyMoveType requestType,ActionsListener actionsListener, ResourceActionCursor cursor);
        void hideActionProgress();
        void handleException(EpicException.EpicErrorCode errorCode, String errorData);
        void onCopyMoveComplete(CopyResource.CopyMoveType copyMoveType,String srcName, String dstHref);
    }
    interface ActionsListener{
        void itemCopyClick(ItemInfo itemInfo);
        void itemMoveClick(ItemInfo itemInfo);
        void getTaskStatus(CopyResource.CopyMoveType copyMoveType, FileManagerBackgroundTask backgroundTask);
        void renameConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor);
        void replaceConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor);
        void skipConflictClick(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor);
    }
    interface OnFolderChooseHandler{
        /**
         * Receives the destination folder href; in CopyUIFlows this starts the copy or move into
         * that folder.
         */
        void onFolderChooseDone(String theFolder);
    }
}
