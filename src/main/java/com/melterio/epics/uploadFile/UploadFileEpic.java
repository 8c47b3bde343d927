/*
 * Uploads through the Mapper's session, creating a session when none is stored, and wraps the
 * caller's listener in a reporter that checks the interrupt flag. The input stream is closed on
 * every path, whether the upload succeeds or fails.
 */
package com.melterio.epics.uploadFile;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.Session;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Uploads a stream into a folder. A cancel interrupts the worker thread, and the next progress
 * report then stops the transfer with CANCELED.
 */
public class UploadFileEpic implements UploadFile {

    @Override
    public Response startRequest(final Request theRequest, Mapper theMapper) throws EpicException {
        Session session = theMapper.getValueForKey(Session.class);
        if (null == session) {
            session = GenSession.createSession(theMapper);
        }
        try {
            session.uploadFile(theRequest.fileInputStream, theRequest.fileName, theRequest.fileSize, theRequest.dstFilePath,
                    new ProgressReporter() {
                        @Override
                        public void onProgress(Long total, Long handledBytes) {
                            // isInterrupted only reads the flag and does not clear it, so the
                            // thread is still marked as interrupted after the
                            // CancellationException.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new CancellationException();
                            }
                            // The listener is optional; without it, each progress report is still
                            // checked for cancellation.
                            if (null != theRequest.progressListener) {
                                theRequest.progressListener.onProgress(total, handledBytes);
                            }
                        }
                    });
        } catch (CancellationException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANCELED);
        } finally {
            try {
                // The epic closes the caller's stream, so the caller must not reuse it. A failed
                // close is ignored, so it cannot replace the upload's own result or error.
                theRequest.fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        return new Response();
    }
}
