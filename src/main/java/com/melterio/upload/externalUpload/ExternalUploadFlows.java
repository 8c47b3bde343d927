package com.melterio.upload.externalUpload;

import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.StoragePermissionHandler;

/**
 * Starts the upload of shared content, asking for storage permission first when the content needs it.
 */
public class ExternalUploadFlows {

    public interface UIActionsHandler {
        void close();
    }

    public void startUploadFile(final String contentPath, final String targetPath,
                                final BackgroundUploadHandler backgroundUploadHandler,
                                MelterioStoragePermissionHandler storagePermissionHandler,
                                final UIActionsHandler uiActionsHandler) {
        if (storagePermissionHandler.havePermission(contentPath)) {
            backgroundUploadHandler.startUploadFile(contentPath, targetPath);
        } else {
            // The screen waits for the answer; once granted the upload starts and the screen closes.
            storagePermissionHandler.requestPermission(contentPath, new StoragePermissionHandler.OnPermissionsAcquireHandler() {
                @Override
                public void onPermissionsAcquired() {
                    backgroundUploadHandler.startUploadFile(contentPath, targetPath);
                    uiActionsHandler.close();
                }
            });
        }
    }
}
