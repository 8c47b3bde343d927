/*
 * Request and response for starting a delete of several resources at once; the response carries
 * the background task that the server runs for the delete.
 */
package com.melterio.epics.delete;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.Epic;

import java.util.List;

public interface DeleteResource extends Epic<DeleteResource.Request, DeleteResource.Response> {

    class Request {
        public List<SourceDestinationParam> deleteResourcesParam;
    }

    class Response {
        public FileManagerBackgroundTask backgroundTask;
    }
}
