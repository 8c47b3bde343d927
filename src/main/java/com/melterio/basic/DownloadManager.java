package com.melterio.basic;

import com.melterio.epics.downloadFile.DownloadFile;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.ProgressReporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads cloud files into the cloud file system, keyed by their decoded href, through the
 * DownloadFile epic. Several listeners may wait on one download: each hears its progress (from the
 * download's thread) and its end (on the main thread).
 */
public class DownloadManager {

    public interface DownloadListener {
        void onDownloadEnd(String downloadedFilePath, Date modified);

        void onException(EpicException.EpicErrorCode errorCode, String errorData);

        void onProgress(Long total, Long done);
    }

    public DownloadManager(Mapper mapper) {
        mMapper = mapper;
    }

    /**
     * @param forceDownload true downloads the file again even when a local copy exists; false
     *                      answers at once with the local copy.
     */
    public synchronized void start(final String href, DownloadListener listener, boolean forceDownload) {
        Download download = mDownloads.get(href);
        if (download != null) {
            download.listeners.add(listener);
            return;
        }
        final Download newDownload = new Download();
        newDownload.listeners.add(listener);
        mDownloads.put(href, newDownload);

        DownloadFile.Request request = new DownloadFile.Request();
        request.href = href;
        request.forceDownload = forceDownload;
        request.progressReporter = new ProgressReporter() {
            @Override
            public void onProgress(Long total, Long handledBytes) {
                for (DownloadListener downloadListener : getListeners(newDownload)) {
                    downloadListener.onProgress(total, handledBytes);
                }
            }
        };
        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);
        newDownload.requestController = epicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler<DownloadFile.Response>() {
            @Override
            public void handleResponse(DownloadFile.Response response) {
                for (DownloadListener downloadListener : finish(href, newDownload)) {
                    downloadListener.onDownloadEnd(response.downloadedFilePath, response.modified);
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                for (DownloadListener downloadListener : finish(href, newDownload)) {
                    downloadListener.onException(errorCode, errorData);
                }
            }
        }, true);
    }

    /** Stops the download the listener waits on, once no other listener waits on it. */
    public synchronized void cancel(String href, DownloadListener listener) {
        Download download = mDownloads.get(href);
        if (download == null) {
            return;
        }
        download.listeners.remove(listener);
        if (download.listeners.isEmpty()) {
            mDownloads.remove(href);
            download.requestController.cancel();
        }
    }

    /** Detaches the listener; the download goes on. */
    public synchronized void removeListener(String href, DownloadListener listener) {
        Download download = mDownloads.get(href);
        if (download != null) {
            download.listeners.remove(listener);
        }
    }

    private synchronized List<DownloadListener> getListeners(Download download) {
        return new ArrayList<>(download.listeners);
    }

    /** Ends the download and returns the listeners still waiting on it. */
    private synchronized List<DownloadListener> finish(String href, Download download) {
        if (mDownloads.get(href) == download) {
            mDownloads.remove(href);
        }
        List<DownloadListener> listeners = new ArrayList<>(download.listeners);
        download.listeners.clear();
        return listeners;
    }

    private static class Download {
        final List<DownloadListener> listeners = new ArrayList<>();
        EpicRunner.RequestController requestController;
    }

    private final Mapper mMapper;
    private final Map<String, Download> mDownloads = new HashMap<>();
}
