/*
 * Uploads a stream of a given size and name into a destination path. An optional listener gets the
 * total and read byte counts. The response is empty.
 */
package com.melterio.epics.uploadFile;

import com.melterio.epics.Epic;

import java.io.InputStream;

public interface UploadFile extends Epic<UploadFile.Request, UploadFile.Response> {

    interface UploadProgressListener {
        void onProgress(Long total, Long readBytes);
    }

    class Request {
        public String dstFilePath;
        public InputStream fileInputStream;
        public long fileSize;
        public String fileName;
        public UploadProgressListener progressListener;
    }

    class Response {
    }
}
