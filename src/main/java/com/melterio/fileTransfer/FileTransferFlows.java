/*
 * Tracks downloads by href and forwards upload requests, telling the owning service when no
 * download is left. Each started download gets a map entry that pairs the listener registered with
 * DownloadManager and an optional client listener. Manager events look the entry up by href and
 * pass it on to the client, and an end or an error removes the entry. Once the map is empty the
 * ServiceActionHandler is asked to stop. Uploads are sent through the UseCaseRunner or to
 * UploadManager by id and are never tracked here.
 */
package com.melterio.fileTransfer;

import android.support.annotation.NonNull;

import com.melterio.UseCases.upload.UploadFile;
import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.pluginsInterfaces.UseCaseRunner;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferFlows {

    private final Mapper mMapper;

    private final DownloadManager mDownloadManager;
    private final UploadManager mUploadManager;

    private final ServiceActionHandler mServiceActionHandler;
    /**
     * One entry per href for downloads that have started and not yet ended, failed or been
     * stopped; its size decides when stopService is called.
     */
    private final ConcurrentHashMap<String, DownloadData> mDownloadData = new ConcurrentHashMap<>();

    public FileTransferFlows(Mapper mapper, ServiceActionHandler serviceActionHandler) {
        mMapper = mapper;
        mDownloadManager = mapper.getValueForKey(DownloadManager.class);
        mUploadManager = mapper.getValueForKey(UploadManager.class);
        mServiceActionHandler = serviceActionHandler;
    }

    public void startDownloadFile(String href) {

        final DownloadManager.DownloadListener serviceDownloadListener = getDownloadListener(href);
        final DownloadData downloadData = new DownloadData();
        downloadData.serviceListener = serviceDownloadListener;
        // A second start for the same href replaces the earlier entry and drops its client
        // listener. Its service listener leaves the download too, or it would end the new entry.
        DownloadData replaced = mDownloadData.put(href, downloadData);
        if (replaced != null) {
            mDownloadManager.removeListener(href, replaced.serviceListener);
        }
        // The entry is stored before the download starts, so any callback the manager fires
        // already finds it in the map.
        mDownloadManager.start(href, serviceDownloadListener, true);
    }

    public void stopDownloadFile(String href) {
        // Fetched before handleDownloadStopped removes the entry, because cancelling needs its
        // service listener; when this was the last download, stopService runs before the cancel.
        DownloadData downloadData = mDownloadData.get(href);

        handleDownloadStopped(href);
        // No entry when the download already ended, failed or never started: nothing to cancel.
        if (downloadData != null) {
            mDownloadManager.cancel(href, downloadData.serviceListener);
        }
    }

    /**
     * Has effect only while a download for this href is in the map; an unknown href is ignored,
     * and a second call replaces the earlier client listener.
     */
    public void registerDownloadListener(String href, DownloadManager.DownloadListener downloadListener) {
        DownloadData downloadData = mDownloadData.get(href);
        if (downloadData != null) {
            downloadData.clientListener = downloadListener;
        }
    }

    public void startUploadFile(String fileHref, String targetPath) {
        // The request maps fileHref to sourcePath and targetPath to destinationHref; no map entry
        // is added, so uploads play no part in when stopService is called.
        UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);
        final UploadFile.Request request = new UploadFile.Request();
        request.sourcePath = fileHref;
        request.destinationHref = targetPath;
        useCaseRunner.handleRequest(request, mMapper, null);
    }

    public void stopUploadFile(int uploadId) {
        mUploadManager.cancel(uploadId);
    }

    public void retryUploadFile(int uploadId) {
        mUploadManager.retry(uploadId);
    }

    private void handleDownloadStopped(String href) {
        // Removing an href with no entry changes nothing, but the size check still runs, so
        // stopService can be called again on an already empty map.
        mDownloadData.remove(href);

        if (mDownloadData.size() == 0) {
            mServiceActionHandler.stopService();
        }
    }

    @NonNull
    private DownloadManager.DownloadListener getDownloadListener(final String href) {
        // Each event looks the entry up by href instead of capturing it, so a client listener
        // registered after start is still reached.
        return new DownloadManager.DownloadListener() {

            @Override
            public void onDownloadEnd(String downloadedFilePath, Date dataModificationTimeStamp) {
                DownloadData downloadData = mDownloadData.get(href);
                if (downloadData.clientListener != null) {
                    downloadData.clientListener.onDownloadEnd(downloadedFilePath, dataModificationTimeStamp);
                }
                // The client hears the result before the entry is removed and the service possibly
                // stopped.
                handleDownloadStopped(href);
            }

            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String errorDescription) {
                DownloadData downloadData = mDownloadData.get(href);
                if (downloadData.clientListener != null) {
                    downloadData.clientListener.onException(errorCode, errorDescription);
                }
                handleDownloadStopped(href);
            }

            @Override
            public void onProgress(Long bytesTotal, Long bytesDownloaded) {
                // Progress leaves the entry in place; only end and error remove it.
                DownloadData downloadData = mDownloadData.get(href);
                if (downloadData.clientListener != null) {
                    downloadData.clientListener.onProgress(bytesTotal, bytesDownloaded);
                }
            }
        };
    }

    public interface ServiceActionHandler {
        //Called when there are no more downloads requiring to run, so the service could be stopped.
        void stopService();
    }

    /**
     * clientListener stays null until registerDownloadListener is called; serviceListener is set
     * when the download starts.
     */
    private static class DownloadData {
        DownloadManager.DownloadListener clientListener;
        DownloadManager.DownloadListener serviceListener;
    }
}
