package com.melterio.epics.downloadFile;

import com.melterio.epics.Epic;
import com.melterio.pluginsInterfaces.ProgressReporter;

import java.util.Date;

/**
 * Downloads a cloud file, by its decoded href, into the cloud file system.
 */
public interface DownloadFile extends Epic<DownloadFile.Request, DownloadFile.Response> {

    class Request {
        public String href;
        /** false answers at once with a local copy that exists already. */
        public boolean forceDownload;
        public ProgressReporter progressReporter;
    }

    class Response {
        public String downloadedFilePath;
        public Date modified;
    }
}
