package com.melterio.epics.rename;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.epics.Epic;

/**
 * Starts the server's rename task; the caller polls the returned task.
 */
public interface RenameResource extends Epic<RenameResource.Request, RenameResource.Response> {

    class Request {
        public RenameResourceParam renameResourceParam;
    }

    class Response {
        public FileManagerBackgroundTask backgroundTask;
    }
}
