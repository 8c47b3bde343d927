package com.melterio.openIn;

import android.content.Context;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.Connectivity;

import java.io.File;
import java.util.Date;

/**
 * Opens a cloud file in another app: without connectivity it offers the offline files; otherwise
 * it downloads the file with progress and hands it to an app that can view it, or says that none
 * can.
 */
public class OpenInFlows {

    public OpenInFlows(Mapper mapper) {
        mMapper = mapper;
    }

    public void openInFile(final String href, final UIHandler uiHandler, final OpenInDownloadHandler downloadHandler) {
        final String decodedHref = StringUtils.decodeString(href);
        Connectivity connectivity = mMapper.getValueForKey(Connectivity.class);
        if (!connectivity.haveInternetConnectivity()) {
            // A file kept offline opens from its local copy.
            File file = downloadHandler.getShareableFile(decodedHref);
            if (file != null) {
                openFile(file, decodedHref, uiHandler);
            } else {
                uiHandler.openOfflineFilesDialog();
            }
            return;
        }
        uiHandler.startDownloadFile(decodedHref, new OpenInFlowsUIHandler.OpenInCancelHandler() {
            @Override
            public void cancelOpenIn(String fileHref) {
                downloadHandler.stopDownloadFile(fileHref);
            }
        });
        downloadHandler.startDownloadFile(decodedHref, new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadEnd(String downloadedFilePath, Date modified) {
                // false: the user canceled the progress dialog meanwhile.
                if (!uiHandler.downloadEnd(decodedHref)) {
                    return;
                }
                openFile(downloadHandler.getShareableFile(downloadedFilePath), decodedHref, uiHandler);
            }

            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                uiHandler.alertDownloadFileFailed(decodedHref);
            }

            @Override
            public void onProgress(Long total, Long done) {
                uiHandler.updateProgress(total, done);
            }
        });
    }

    private static void openFile(File file, String href, UIHandler uiHandler) {
        if ((file != null) && uiHandler.canOpenWithOtherApp(file)) {
            uiHandler.openAppChooser(file);
        } else {
            uiHandler.alertNoAppCanOpenThisFile(href);
        }
    }

    public interface UIHandler {
        void alertNoAppCanOpenThisFile(String fileHref);

        void alertDownloadFileFailed(String fileHref);

        /** Returns false when the user gave up waiting for the download. */
        boolean downloadEnd(String fileHref);

        void startDownloadFile(String fileHref, OpenInFlowsUIHandler.OpenInCancelHandler openInCancelHandler);

        void updateProgress(Long maxProgress, Long progress);

        boolean canOpenWithOtherApp(File file);

        void openAppChooser(File file);

        void openOfflineFilesDialog();

        void closeProgressDialog(String fileHref);
    }

    public interface ExternalAppResolver {
        boolean canOpenWithOtherApp(Context context, File file);

        void openAppChooser(Context context, File file);
    }

    private final Mapper mMapper;
}
