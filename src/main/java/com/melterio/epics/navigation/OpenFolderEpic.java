/*
 * Opens or pages through a folder and returns its folder info. A CONTINUE request is served only
 * when the ItemsBrowser holds the same href and still has more items; otherwise an empty response
 * comes back. A missing session is created when online, then folders come either from the
 * session's home folders or from the server's FolderFetcher with paging, sorting and cache-only
 * settings. The ItemsBrowser href is compared before and after the fetch so that a result for a
 * folder changed meanwhile is rejected.
 */
package com.melterio.epics.navigation;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.GenSession;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class OpenFolderEpic implements OpenFolder {

	@Override
	public Response startRequest(Request theRequest, Mapper theMapper) throws EpicException {

		OpenFolder.Response openFolderResponse = new OpenFolder.Response();

		// check if we have a folder on hold, and if the requested folder is
		// indeed the one on hold
		ItemsBrowser itemsBrowser = theMapper.getValueForKey(ItemsBrowser.class);
		// Captured before fetching and compared with the href read after the fetch.
		String existingItemsBrowserHref = itemsBrowser.getHref();

		// a CONTINUE request is only served for the folder on hold while it
		// still has more items; otherwise an empty response is returned
		if ((Mode.CONTINUE != theRequest.mode) || ((null != existingItemsBrowserHref) &&
			itemsBrowser.getHasMore() && existingItemsBrowserHref.equals(theRequest.pathToOpen))) {

			boolean cacheOnly;
			FolderInfo folderInfo;
			Session session = theMapper.getValueForKey(Session.class);
			Connectivity connectivity = theMapper.getValueForKey(Connectivity.class);

			// Offline with no session, session stays null, so the fetch uses an empty token with
			// cacheOnly true.
			if ((null == session) && connectivity.haveInternetConnectivity()) {
				session = GenSession.createSession(theMapper);
				// save session to mapper
				theMapper.addValueForKey(Session.class, session);

				// A null path becomes empty only when a session was just created here.
				if (null == theRequest.pathToOpen) {
					theRequest.pathToOpen = "";
				}
			}

			Integer startIndex = 0;
			if (Mode.CONTINUE == theRequest.mode) {
				// CONTINUE resumes after items already held, e.g. 200 held gives startIndex 200.
				startIndex = itemsBrowser.getNumberOfItems();
			}

			Integer numberOfItemsToFetch = null;
			if (Mode.ALL == theRequest.mode) {
				numberOfItemsToFetch = null;
			} else {
				// ALL leaves the count null; CONTINUE pages by 400, any other mode, including
				// null, by 200.
				numberOfItemsToFetch = (Mode.CONTINUE == theRequest.mode) ? 400 : 200;
			}

			boolean shouldForceSend = (Mode.REFRESH == theRequest.mode);

			Server server = theMapper.getValueForKey(Server.class);
			// Set on every served request, even when the request's listener is null.
			server.setFolderChangeListener(theRequest.folderChangeListener);

			// Without a session, getHomeFolder falls through to the regular fetch.
			if (theRequest.getHomeFolder && (null != session)) {
				folderInfo = session.fetchHomeFolders(theRequest.pathToOpen);
			} else {
				UserParamsStorage userParams = theMapper.getValueForKey(UserParamsStorage.class);

				Session.FetchFolderParams fetchFolderParams = new Session.FetchFolderParams();
				// without connectivity, only cached data can be used
				cacheOnly = !connectivity.haveInternetConnectivity();
				fetchFolderParams.path = theRequest.pathToOpen;
				fetchFolderParams.startIndex = startIndex;
				fetchFolderParams.numberOfItemsToFetch = numberOfItemsToFetch;
				fetchFolderParams.shouldForceSend = shouldForceSend;
				fetchFolderParams.sortMethod = userParams.getSortMethod();
				fetchFolderParams.sortAscending = userParams.getIsSortOrderAscending();
				// Missing folderType defaults to "Personal"; a missing passphrase becomes an empty
				// string.
				fetchFolderParams.folderType = ((null == theRequest.folderType) ? FolderType.PERSONAL.toString() : theRequest.folderType.toString());
				fetchFolderParams.passphrase = ((null == theRequest.passphrase) ? "" : theRequest.passphrase);
				fetchFolderParams.searchQuery = theRequest.searchQuery;
				fetchFolderParams.mapper = theMapper;

				FolderFetcher fetcher = server.getFolderFetcher();
				// Stays empty when no session exists.
				String sessionToken = "";
				if (null != session) {
					sessionToken = session.getAuthToken();
				}
				folderInfo = fetcher.fetchFolder(fetchFolderParams.path, fetchFolderParams.startIndex, fetchFolderParams.numberOfItemsToFetch, sessionToken, shouldForceSend,
								fetchFolderParams.folderType, fetchFolderParams.passphrase, fetchFolderParams.sortMethod, fetchFolderParams.sortAscending, fetchFolderParams.searchQuery, cacheOnly, fetchFolderParams.mapper);
			}
			// if the browsed folder changed meanwhile, this response is stale
			String newItemsBrowserHref = itemsBrowser.getHref();
			// With nothing held before, any result is accepted; held "/a" before and "/b" after
			// throws instead.
			if ((null == existingItemsBrowserHref) || existingItemsBrowserHref.equals(newItemsBrowserHref)) {
				openFolderResponse.folderInfo = folderInfo;
			} else {
				throw new EpicException(EpicException.EpicErrorCode.RESPONSE_TOO_LATE_PLEASE_IGNORE);
			}
		}
		// Holds a null folderInfo when a CONTINUE request was not served.
		return openFolderResponse;
	}
}
