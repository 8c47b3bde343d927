package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.Mapper;

/**
 * Fetches folder listings. Results also arrive through the listener set with
 * setFolderChangeListener, so the return value can be null even when a fetch was started.
 */
public interface FolderFetcher {

	/**
	 * Asynchronously fetch folder and its children. When folder is ready, FolderChangeListener.onChangedFolderInfo will be invoked with the requested folder.
	 * @param path - Folder to fetch from server
	 * @param fromIndex - Index in folder to start fetching from
	 * @param itemsToFetch - Amount of items to fetch
	 * @param passphrase - Encrypted files service passphrase
	 * @param forceRequest - True in order to force from server (and not use cache)
	 * @param folderType - Folder type
	 * @param searchQuery - Search query
	 * @param sortMethod - Sort method
	 * @param sortAscending - True for sort ascending, false descending
	 * @param authToken - Session auth token
	 * @param cacheOnly - True in order to answer from the cache only (and not fetch from server)
	 * @param mapper - Mapper
	 * @return Requested folder on cache. If folder not in cache, null will be returned
	 * @throws EpicException
	 */
	FolderInfo fetchFolder(
			String path,
			Integer fromIndex,
			Integer itemsToFetch,
			String authToken,
			boolean forceRequest,
			String folderType,
			String passphrase,
			int sortMethod,
			boolean sortAscending,
			String searchQuery,
			boolean cacheOnly,
			Mapper mapper) throws EpicException;

	/**
	 * Asynchronously fetch home folders and them children. When folder is ready, FolderChangeListener.onChangedFolderInfo will be invoked with the requested folder.
	 * @param path - Root folder to fetch
	 * @param authToken - Session auth token
	 * @param folderType - Type of home folder
	 * @return - Returns the root folder from cache or null if not cached
	 */
	FolderInfo fetchHomeFolders(String path, String authToken, String folderType) throws  EpicException;

	/**
	 * Receives fetched folders through onChangedFolderInfo and fetch failures through
	 * onChangedFolderException.
	 */
	void setFolderChangeListener(Session.FolderChangeListener listener);

	/**
	 * Hands fetch work to a runner supplied by the platform. Nothing here fixes which thread runs
	 * the task.
	 */
	public interface AsyncFolderFetcher {
		void runBackgroundTask(BackgroundTask task);

		/**
		 * A unit of work with no input and no result; outcomes must be reported elsewhere.
		 */
		public interface BackgroundTask {
			void run();
		}
	}
}
