/*
 * Runs a search inside one folder in two steps. It first records the query as a recent search,
 * then passes the query, the folder href and the listener to the folder-opening epic. The folder
 * type is chosen from the href, and the opened folder's info is returned as the search result. An
 * EpicException from either step reaches the caller.
 */
package com.melterio.UseCases.search;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.OpenFolderEpic;

public class SearchInFolderUseCase implements SearchInFolder {
    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        // Runs before the search, so the query stays recorded even when opening the folder throws
        // afterwards. If recording throws, no search is made.
        addQueryToRecentSearches(request,mapper);

        SearchInFolder.Response response = new SearchInFolder.Response();
        OpenFolder.Request fetchFolderRequest = new OpenFolder.Request();
        fetchFolderRequest.pathToOpen = request.folderHref;
        fetchFolderRequest.searchQuery = request.query;
        fetchFolderRequest.folderChangeListener = request.folderChangeListener;

        // Only "backups" itself or a path under "backups/" counts as a backup folder, so
        // "backupsOld" stays personal. A null folderHref throws NullPointerException here.
        if(request.folderHref.equals("backups") ||
                request.folderHref.startsWith("backups/")) {
            fetchFolderRequest.folderType = OpenFolder.FolderType.BACKUP;
        } else {
            fetchFolderRequest.folderType = OpenFolder.FolderType.PERSONAL;
        }


        OpenFolderEpic openFolderEpic = new OpenFolderEpic();
        OpenFolder.Response openFolderResponse = openFolderEpic.startRequest(fetchFolderRequest,mapper);
        response.searchInfo = openFolderResponse.folderInfo;

        return response;
    }

    @Override
    public UseCaseType getUseCaseType() {
        return UseCaseType.BACKGROUND_USE_CASE_TYPE;
    }

    private void addQueryToRecentSearches(SearchInFolder.Request request, Mapper mapper) throws EpicException {
        RecentSearches.Request addRecentSearchRequest = new RecentSearches.Request();
        addRecentSearchRequest.addRecentSearch = request.query;

        RecentSearchesUseCase recentSearchesUseCase = new RecentSearchesUseCase();
        recentSearchesUseCase.startRequest(addRecentSearchRequest,mapper);
    }
}
