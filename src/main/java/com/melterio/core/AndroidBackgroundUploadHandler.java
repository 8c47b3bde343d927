package com.melterio.core;

import android.content.Context;

import com.melterio.fileTransfer.FileTransferService;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;

/**
 * Hands uploads to FileTransferService, so they go on when the screen that started them is gone.
 */
public class AndroidBackgroundUploadHandler implements BackgroundUploadHandler {

    public AndroidBackgroundUploadHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void startUploadFile(String contentPath, String targetPath) {
        mContext.startService(FileTransferService.buildUploadIntent(mContext, contentPath, targetPath));
    }

    private final Context mContext;
}
