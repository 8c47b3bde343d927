package com.melterio.fileBrowser.delete;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;

public interface DeleteContract {
    /**
     * This interface is an IoC (SOLID) to the Delete ViewHandler
     */
    interface ViewHandler {
        void showAreYouSureDialog(String resourcePath, final String[] resources);
        void showDeleteProgress();
        /**
         * numberOfFilesDeleted of 0 or less is reported as a failure. lastFileDeleted names the last
         * file the task processed.
         */
        void onDeleteComplete(int numberOfFilesDeleted, String lastFileDeleted);
        void hideActionProgress();
        void handleException(EpicException.EpicErrorCode code, String data);
    }

    /**
     * This interface is an IoC (SOLID) to the delete user actions
     */
    interface DeleteActionListener {
        void onItemDeleteClick(String resourcePath, String... resources);
        void onConfirmDeleteClick(String resourcePath, String... resources);
        /**
         * Starts monitoring the server task returned by the delete request.
         */
        void getDeleteStatus(FileManagerBackgroundTask backgroundTask);
    }
}
