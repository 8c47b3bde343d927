/*
 * Puts an in-memory cache in front of another FolderFetcher, keyed by folder href plus sort
 * settings and search query. fetchFolder returns cached data when it can and schedules a
 * background refresh from the first item. It blocks on the wrapped fetcher only when nothing is
 * cached, a send is forced, or the caller pages past the cached items. Fetched pages are merged
 * into the shared FolderInfoCache: a non-empty first page replaces the entry, and later pages are
 * appended. After each fetch, up to ten leading child folders are prefetched on the
 * AsyncFolderFetcher, and background refresh results or errors go to the registered
 * FolderChangeListener.
 */
package com.melterio.commands.folderFetcher;

import android.util.Log;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.FolderInfoNotAvailable;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.util.List;

public class CachedFolderFetcher implements FolderFetcher
{
    /**
     * Wrapped fetcher that does the real fetching, used both inline and from background tasks.
     */
    private FolderFetcher mFolderFetcher;
    private FolderFetcher.AsyncFolderFetcher mAsyncFolderFetcher;
    /**
     * Set after construction and possibly null; only background refreshes report to it.
     */
    private Session.FolderChangeListener mFolderChangeListener;

    /**
     * Shared with whoever built this fetcher, so entries and merged pages are visible outside this
     * class.
     */
    private final FolderInfoCache mCache;

    public CachedFolderFetcher(FolderFetcher folderFetcher, FolderFetcher.AsyncFolderFetcher asyncFolderFetcher,
                               FolderInfoCache folderInfoCache)
    {
        mFolderFetcher = folderFetcher;
        mAsyncFolderFetcher = asyncFolderFetcher;
        mCache = folderInfoCache;
    }

    @Override
    public FolderInfo fetchFolder(String href, Integer startIndex, Integer numberOfItemsToFetch,
                                  String authToken, boolean shouldForceSend, String folderType, String passphrase,
                                  int sortMethod, boolean sortAscending, String searchQuery, boolean cacheOnly,
                                  Mapper theMapper) throws EpicException
    {
        // Sort and search are part of the key, so a folder sorted by name and the same folder
        // sorted by date are cached as separate entries.
        String cachedHref = getCachedHref(href, sortMethod, sortAscending, searchQuery);
        FolderInfo folderInfo = getFolderInfoFromCache(cachedHref);

        // && binds tighter than ||, and folderInfo == null short-circuits first, so items is read
        // only on a cached entry. With 100 items cached, startIndex 100 fetches inline, while
        // startIndex 0 or 40 falls through to the background refresh.
        if (!cacheOnly && (folderInfo == null || shouldForceSend ||
                startIndex.intValue() > 0 && startIndex.intValue() >= folderInfo.items.size()))
        {
            folderInfo = mFolderFetcher
                    .fetchFolder(href, startIndex, numberOfItemsToFetch, authToken, shouldForceSend, folderType,
                                 passphrase, sortMethod, sortAscending, searchQuery, cacheOnly, theMapper);

            // Merges the result into the cache; this is the call that grows a cached folder page
            // by page.
            updateFetchedFolderInCache(cachedHref, folderInfo, startIndex);
            // Prefetching runs in the background, so the caller gets the fetched folder without
            // waiting for its children.
            asyncPrefetchFolders(folderInfo, authToken, folderType,
                                 passphrase, sortMethod, sortAscending, theMapper);
        }
        else if (!cacheOnly)
        {
            // The refresh asks, from the first item, for at least as many items as are cached, so
            // paging already done is not lost; e.g. 120 cached and 50 requested refreshes 120.
            int items = numberOfItemsToFetch != null ? Math.max(folderInfo.items.size(),
                                                              numberOfItemsToFetch.intValue()) : folderInfo.items.size();
            // The caller still gets the cached copy now; the refreshed folder arrives later
            // through the listener.
            sendAsyncRequest(href, 0, items, authToken, folderType, passphrase,
                             sortMethod, sortAscending, searchQuery, theMapper);
        }

        // Null is possible here only when cacheOnly found no cache entry, so callers get a
        // placeholder instead of null.
        if (folderInfo == null)
        {
            folderInfo = new FolderInfoNotAvailable(href);
        }

        return (folderInfo);
    }

    @Override
    public FolderInfo fetchHomeFolders(String href, String authToken,
                                       String folderType) throws EpicException
    {
        // Home folders bypass the cache and are fetched inline every time.
        return mFolderFetcher.fetchHomeFolders(href, authToken, folderType);
    }

    @Override
    public void setFolderChangeListener(Session.FolderChangeListener folderChangeListener)
    {
        mFolderChangeListener = folderChangeListener;
    }
    
    /**
     * Refreshes one folder on the background executor, always forcing the send, and reports the
     * outcome to the listener instead of to the caller.
     */
    private void sendAsyncRequest(final String href, final Integer startIndex,
                                  final Integer numberOfItemsToFetch,
                                  final String authToken, final String folderType, final String passphrase,
                                  final int sortMethod, final boolean sortAscending, final String searchQuery, final Mapper theMapper)
    {
        // The Mapper must hold an IdlingResourceTestsSync. The same "sendAsyncRequest:"+href
        // string marks it busy here and ready in the finally block.
        final IdlingResourceTestsSync espressoIdlingResource = theMapper.getValueForKey(IdlingResourceTestsSync.class);
        espressoIdlingResource.waitingFor("sendAsyncRequest:"+href);
        mAsyncFolderFetcher.runBackgroundTask(new FolderFetcher.AsyncFolderFetcher.BackgroundTask()
        {
            @Override
            public void run()
            {
                FolderInfo folderInfo = null;
                try
                {
                    folderInfo = mFolderFetcher
                            .fetchFolder(href, startIndex, numberOfItemsToFetch, authToken, true, folderType,
                                         passphrase, sortMethod, sortAscending, searchQuery, false, theMapper);
                    // The key is rebuilt with the search query, so it matches the key fetchFolder
                    // read from.
                    String cachedHref = getCachedHref(href, sortMethod, sortAscending, searchQuery);
                    // fetchFolder always passes startIndex 0, so a non-empty result replaces the
                    // cached entry.
                    updateFetchedFolderInCache(cachedHref, folderInfo, startIndex);

                    if (mFolderChangeListener != null)
                    {
                        mFolderChangeListener.onChangedFolderInfo(folderInfo);
                    }
                }
                catch (EpicException e)
                {
                    if (mFolderChangeListener != null)
                    {
                        // A failed refresh surfaces only through the listener; without one it is
                        // dropped and the cached data stays as it was.
                        mFolderChangeListener.onChangedFolderException(e);
                    }
                }
                finally 
                {
	                //In any case idlingResourceIsReady
	                espressoIdlingResource.resourceIsReady("sendAsyncRequest:"+href);
                }

                // Runs after the idling resource is released, so tests do not wait for
                // prefetching. A failed fetch leaves nothing to prefetch.
                if (folderInfo != null)
                {
                    prefetchFolders(folderInfo, authToken, folderType, passphrase, sortMethod, sortAscending, theMapper);
                }
            }
        });
    }
    
    /**
     * Runs prefetchFolders on the background executor for a folder that fetchFolder has just
     * fetched.
     */
    private void asyncPrefetchFolders(final FolderInfo folderInfo, final String authToken,
                                      final String folderType, final String passphrase,
                                      final int sortMethod, final boolean sortAscending,
                                      final Mapper theMapper)
    {
        mAsyncFolderFetcher.runBackgroundTask(new FolderFetcher.AsyncFolderFetcher.BackgroundTask()
        {
            @Override
            public void run()
            {
                prefetchFolders(folderInfo, authToken, folderType, passphrase,
                                sortMethod, sortAscending, theMapper);
            }
        });
    }

    private FolderInfo getFolderInfoFromCache(String href)
    {
        return mCache.get(href);
    }

    /**
     * A non-empty page at index 0 replaces the entry. Any other page, including an empty first
     * page, is appended to the existing entry and overwrites its hasMore. With 50 items cached, a
     * page at index 50 holding 50 items leaves 100. When no entry exists, a non-first or empty
     * page is not stored.
     */
    private void updateFetchedFolderInCache(String cachedHref, FolderInfo folderInfo, Integer startIndex)
    {
        boolean isEmptyFolder = folderInfo.items.size() == 0;

        if (startIndex.intValue() == 0 && !isEmptyFolder)
        {
            mCache.put(cachedHref, folderInfo);
        }
        else
        {
            FolderInfo cachedFolderInfo = mCache.get(cachedHref);
            if (cachedFolderInfo != null)
            {
                cachedFolderInfo.items.addAll(folderInfo.items);
                cachedFolderInfo.hasMore = folderInfo.hasMore;
            }
        }
    }

    /**
     * Walks the first ten items at most and stops at the first item that is not a folder, so
     * folders listed after a file are not prefetched. The first EpicException ends the whole loop
     * and is only logged.
     */
    private void prefetchFolders(FolderInfo folderInfo, String authToken, String folderType,
                                 String passphrase, int sortMethod, boolean sortAscending,
                                 Mapper theMapper)
    {
        try
        {
            // Items are taken before the loop because folderInfo is reused below for each child's
            // cache entry.
            List<ItemInfo> items = folderInfo.items;
            final int NUMBER_OF_ITEMS_TO_PREFETCH = 10;
            int numberOfItemsToPrefetch = Math.min(NUMBER_OF_ITEMS_TO_PREFETCH, items.size());
            long currentTime = System.currentTimeMillis();

            for (int i = 0; i < numberOfItemsToPrefetch && items.get(i).isFolder; i++)
            {
                // A null search query gives the same key an unsearched fetchFolder on that child
                // would use.
                String cachedHref = getCachedHref(items.get(i).href, sortMethod, sortAscending, null);
                folderInfo = mCache.get(cachedHref);
                // Refetch child folders that are not cached or were cached more than 20 seconds ago
                if (folderInfo == null ||
                    currentTime - folderInfo.lastSentTimeStamp >= 20000L)
                {
                    int startIndex = 0;
                    // Asks for 200 items (10 * 20) from the start of the child folder, forced and
                    // without search.
                    FolderInfo prefetchFolderInfo = mFolderFetcher
                            .fetchFolder(items.get(i).href, startIndex, NUMBER_OF_ITEMS_TO_PREFETCH * 20,
                                         authToken, true, folderType, passphrase, sortMethod, sortAscending,
                                         null, false, theMapper);

                    // This key is built from the href the returned folder reports, not the one
                    // listed in the parent.
                    cachedHref = getCachedHref(prefetchFolderInfo.href, sortMethod, sortAscending, null);
                    updateFetchedFolderInCache(cachedHref, prefetchFolderInfo, startIndex);
                }
            }
        }
        catch (EpicException e)
        {
            Logger.log(Log.DEBUG, CachedFolderFetcher.class.getSimpleName(), e.getErrorData());
        }
    }

    /**
     * Example: href "/a", sortMethod 2, ascending, no query gives
     * "/a#sortMethod=2,sortOrder=true"; query "x" adds ",searchQuery=x".
     */
    private String getCachedHref(String href, int sortMethod, boolean sortAscending, String searchQuery)
    {
        StringBuilder hrefBuilder = new StringBuilder(href);
        hrefBuilder.append("#sortMethod=").append(sortMethod);
        hrefBuilder.append(",sortOrder=").append((sortAscending));

        if (searchQuery != null)
        {
            hrefBuilder.append(",searchQuery=").append(searchQuery);
        }

        return hrefBuilder.toString();
    }
}
