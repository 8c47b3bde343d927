/*
 * Declares the rename contract. RenameActionListener receives the user's rename steps. ViewHandler
 * is how the flow shows the name dialog, the extension warnings, progress, the result and errors.
 */
package com.melterio.fileBrowser.rename;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;

public interface RenameContract {

    /**
     * RenameUIFlow passes NAME_CONFLICT back to showRenameDialog when the server task reports a
     * conflict, so the same item's dialog is shown again.
     */
    enum ErrorType {
        OK,
        NAME_CONFLICT,
    }

    interface ViewHandler {
        void showRenameDialog(String href, String resourceName, String resourceExtension, boolean isFolder, ErrorType errorType);

        void showRenameProgress();

        void showChangedExtensionDialog(String resourcePath, String resourceName, String newResourceName, String newResourceExtension);

        void showRemovedExtensionDialog(String resourcePath, String resourceName, String newResourceName);

        void showRenameErrorMessage(ErrorType errorType);

        /** A null newResourceName means the rename failed. */
        void onRenameComplete(String itemHref, String resourceName, boolean isFolder, String newResourceName);

        void hideActionProgress();

        void handleException(EpicException.EpicErrorCode errorCode, String errorData);
    }

    interface RenameActionListener {
        void itemRenameClick(ItemInfo itemInfo);

        /** Asks first when the new name changes or drops the extension, then renames. */
        void doSoftRename(String resourcePath, String resourceName, String resourceExtension, boolean isFolder, String parentHref, String newResourceName);

        /**
         * Renames without the extension checks that doSoftRename makes first.
         */
        void doRename(String resourcePath, String resourceName, String parentHref, String newResourceName);
    }
}
