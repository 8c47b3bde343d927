/*
 * Defines the input and output of a search limited to one folder: a query, the href of the folder
 * to search from and a change listener go in, and folder info comes back.
 */
package com.melterio.UseCases.search;

import com.melterio.UseCases.UseCase;
import com.melterio.basic.FolderInfo;
import com.melterio.pluginsInterfaces.Session;

public interface SearchInFolder extends UseCase<SearchInFolder.Request,SearchInFolder.Response> {
    class Request {
        public String query;
        //Search only from the folder given by href
        public String folderHref;
        public Session.FolderChangeListener folderChangeListener;
    }

    class Response {
        public FolderInfo searchInfo;
    }
}
