/*
 * Maps the href to a file in the cloud file system, answers from that local file when a forced
 * download is not asked for, and otherwise streams the server's file into it. The session comes
 * from the Mapper or is created here. Progress passes through a wrapping reporter that also checks
 * for cancellation.
 */
package com.melterio.epics.downloadFile;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.CancellationException;

public class DownloadFileEpic implements DownloadFile {

    @Override
    public Response startRequest(final Request theRequest, Mapper theMapper) throws EpicException {
        FileSystemManager fileSystemManager = theMapper.getValueForKey(FileSystemManager.class);
        FileSystem cloudFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
        File localFile = cloudFileSystem.newFile(theRequest.href);

        Response response = new Response();
        // The path in the answer is the href itself, not the absolute path of the local file.
        response.downloadedFilePath = theRequest.href;
        if (!theRequest.forceDownload && localFile.exists()) {
            response.modified = new Date(localFile.lastModified());
            return response;
        }

        Session session = theMapper.getValueForKey(Session.class);
        if (null == session) {
            session = GenSession.createSession(theMapper);
        }
        OutputStream outputStream = cloudFileSystem.getFileOutputStream(theRequest.href);
        // done becomes true only after downloadFile returns; a cancel, any other exception, or a
        // failed close leaves it false, so the finally block deletes the local file.
        boolean done = false;
        try {
            session.downloadFile(theRequest.href, outputStream, new ProgressReporter() {
                @Override
                public void onProgress(Long total, Long handledBytes) {
                    // A canceled request interrupts this thread; the next report stops the transfer.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new CancellationException();
                    }
                    if (null != theRequest.progressReporter) {
                        theRequest.progressReporter.onProgress(total, handledBytes);
                    }
                }
            });
            done = true;
        } catch (CancellationException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANCELED);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                done = false;
            }
            if (!done) {
                localFile.delete();
            }
        }
        // A fresh download is stamped with the current time, not with the local file's
        // modification time.
        response.modified = new Date();
        return response;
    }
}
