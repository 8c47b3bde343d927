/*
 * Declares the create-new contract. ViewHandler is how the flow drives the screen: name dialog,
 * progress, opening the new folder, camera, upload and errors. CreateNewActionsListener takes the
 * user's choices that start those steps.
 */
package com.melterio.fileBrowser.createNew;

import com.melterio.basic.EpicException;

public interface CreateNewContract {

    /**
     * The flow opens the name dialog with OK and a null name. It reopens it with NAME_CONFLICT and
     * the rejected name when the server reports that name is taken.
     */
    enum ErrorType {
        OK,
        NAME_CONFLICT,
    }

    interface ViewHandler {
        void showNewFolderNameDialog(ErrorType errorType, String lastFolderName);

        void showUploadFilePage();

        void showCreatingFolderProgress();

        void hideCreatingFolderProgress();

        /** Takes the new folder's name; the folder opens inside the current one. */
        void relocateToNewFolder(String folderName);

        void showCamera();

        void handleException(EpicException.EpicErrorCode errorCode, String message);
    }

    interface CreateNewActionsListener {
        void createNewFolderClick();

        void uploadFileClick();

        void fromCameraClick();

        void createNewFolderDo(String parentFolderHref, String folderName);
    }
}
