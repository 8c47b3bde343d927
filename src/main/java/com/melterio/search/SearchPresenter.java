/*
 * Drives the search screen. It turns user actions into SearchInFolder and RecentSearches requests
 * on the UseCaseRunner, and it turns their answers into calls on a view that it holds only weakly,
 * so work for a destroyed screen is dropped. Results arrive either through handleResponse or
 * through the request's folder-change listener, which first hops to the UI thread. Both paths
 * store the result in mLastSearchResult and, when it is non-empty, load it into the shared
 * ItemsBrowser, and openItem and openItemInfo index that list. The sort settings, the root href of
 * the tab and the last query persist between calls, so sorting, refreshing and tab switches repeat
 * the same search.
 */
package com.melterio.search;

import android.content.Context;

import com.melterio.UseCases.search.RecentSearches;
import com.melterio.UseCases.search.SearchInFolder;
import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.TimeAndDateUtils;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.preview.PreviewFlows;
import com.kp.vbox.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchPresenter implements SearchContract.UserActionsListener, UseCaseRunner.ResponseHandler<SearchInFolder.Response> {

    /**
     * Used to resolve hint strings and to build icons and row details.
     */
    private final Context mContext;
    /**
     * A weak reference, so the presenter never keeps a closed screen alive. Most entry points stop
     * when it has been cleared.
     */
    private final WeakReference<SearchContract.View> mSearchViewWeakReference;
    private final Mapper mMapper;
    /**
     * The last search answer, possibly null or empty. openItem and openItemInfo bounds-check their
     * positions against its items.
     */
    private FolderInfo mLastSearchResult;
    /**
     * Starts at 0 and is only stored and handed back to showSortDialog here.
     */
    private int mSortMethod;
    private boolean mIsSortOrderIsAscending;
    /**
     * The folder that the root tab searches. It stays "" until initSearchTabsAndRootHref picks a
     * narrower scope.
     */
    private String mRootHref;
    /**
     * Set by refreshSearchInFolder and cleared by the next response or error, so the refresh
     * indicator is hidden exactly once.
     */
    private boolean mIsRefreshing;
    /**
     * The query last sent. queryChanged nulls it, which stops tabChanged from repeating a query
     * the user has since edited.
     */
    private String mLastQuery;

    public SearchPresenter(Context context, WeakReference<SearchContract.View> searchViewWeakReference, Mapper mapper) {
        mContext = context;
        mSearchViewWeakReference = searchViewWeakReference;
        mMapper = mapper;
        mSortMethod = 0;
        mIsSortOrderIsAscending = true;
        mRootHref = "";
        mIsRefreshing = false;
    }

    @Override
    public void showSearch(String href) {
        SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            // Recent searches are requested first, so the screen has content before any search is
            // run.
            getRecentSearchesAndShowIfExist(searchView);
            UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);
            // May be null. Both helpers below check for null before comparing against it.
            String sharedWithMeHref = userParamsStorage.getSharedWithMeFolderHref();
            initSearchHint(href, searchView, sharedWithMeHref);
            initSearchTabsAndRootHref(href, searchView, sharedWithMeHref);
        }
    }

    @Override
    public void searchInFolder(final String query, String href) {
        final SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            SearchInFolder.Request request = new SearchInFolder.Request();

            request.query = query;
            request.folderHref = href;
            // Receives later changes to the searched folder. Callbacks may arrive off the UI
            // thread, so each one is posted to the activity, which therefore must be a
            // SearchActivity.
            request.folderChangeListener = new Session.FolderChangeListener() {
                @Override
                public void onChangedFolderInfo(final FolderInfo changedFolderInfo) {
                    ((SearchActivity) searchView).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(changedFolderInfo);
                        }
                    });
                }

                @Override
                public void onChangedFolderException(final EpicException epicException) {
                    ((SearchActivity) searchView).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleException(epicException.getErrorCode(), epicException.getErrorData());
                        }
                    });
                }
            };
            UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);
            // This presenter is the response handler, so the first answer arrives through
            // handleResponse(Response).
            useCaseRunner.handleRequest(request, mMapper, this);

            // Sorting stays disabled while the search runs. handleResponse re-enables it only when
            // there are results.
            searchView.setSortActionDisabled();
            searchView.showSearchProgress();

            // Recorded so that tabChanged can repeat the same query in another scope.
            mLastQuery = query;
        }
    }

    @Override
    public void searchInRootFolder(String query) {
        // For example, when the screen opens inside a backups subfolder, the root tab searches
        // "backups".
        searchInFolder(query, mRootHref);
    }

    @Override
    public void refreshSearchInFolder(String query, String href, boolean isRootTab) {
        // The root tab always searches mRootHref. Otherwise the caller's folder is used.
        String folderHref = (isRootTab) ? mRootHref : href;
        mIsRefreshing = true;
        searchInFolder(query, folderHref);
    }

    @Override
    public void sortSearchResults(String query, String href, int sortMethod, boolean isSortOrderAscending) {
        // The new settings are stored first so that the rerun search and later sort dialogs both
        // see them.
        mSortMethod = sortMethod;
        mIsSortOrderIsAscending = isSortOrderAscending;

        searchInFolder(query, href);
    }

    @Override
    public void sortRequest() {
        SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            searchView.showSortDialog(mSortMethod, mIsSortOrderIsAscending);
        }
    }

    @Override
    public void openItem(int itemPosition) {
        if (mLastSearchResult != null &&
                mLastSearchResult.items.size() > itemPosition) {
            SearchContract.View searchView = mSearchViewWeakReference.get();
            ItemInfo itemInfo = mLastSearchResult.items.get(itemPosition);
            // Folders are opened, files of previewable types are previewed, and every other file
            // is opened with openInFile.
            if (itemInfo.isFolder) {
                searchView.openFolder(itemInfo.href);
            } else {
                PreviewFlows previewFlows = new PreviewFlows(mMapper);
                if (previewFlows.canPreviewFileType(itemInfo.href)) {
                    searchView.previewFile(itemInfo.href);
                } else {
                    searchView.openInFile(itemInfo.href);
                }
            }
        }
    }

    @Override
    public void openItemInfo(int position) {
        if (mLastSearchResult != null &&
                mLastSearchResult.items.size() > position) {
            ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);

            // Loads the results into the shared ItemsBrowser so the item dialog can read the item
            // at the same position.
            itemsBrowser.changeFolder(mLastSearchResult);
            SearchContract.View searchView = mSearchViewWeakReference.get();
            searchView.showItemInfo(position);
        }
    }

    @Override
    public void clearRecentSearch(String recentSearchQuery) {
        SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            removeRecentSearch(searchView, recentSearchQuery);
        }
    }

    @Override
    public void tabChanged(boolean isNewTabIsRoot, String href) {
        // Repeats only a query that was searched and has not been edited since.
        if (mLastQuery != null) {
            String queryHref = isNewTabIsRoot ? mRootHref : href;
            searchInFolder(mLastQuery, queryHref);
        }
    }

    @Override
    public void queryChanged() {
        mLastQuery = null;
    }

    /**
     * Wraps a FolderInfo from the change listener into a Response, so both result paths share one
     * handler.
     */
    private void handleResponse(FolderInfo info) {
        SearchInFolder.Response response = new SearchInFolder.Response();

        response.searchInfo = info;
        handleResponse(response);
    }

    @Override
    public void handleResponse(SearchInFolder.Response response) {
        SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            // The refresh state is closed before progress is hidden, whether the search succeeded
            // or not.
            if (mIsRefreshing) {
                handleEndOfRefresh(searchView);
            }
            searchView.hideSearchProgress();

            // Stored even when null or empty, so that later openItem calls find no items instead
            // of stale ones.
            mLastSearchResult = response.searchInfo;
            // A null result, a null list and an empty list all count as no results.
            if (mLastSearchResult == null ||
                mLastSearchResult.items == null ||
                mLastSearchResult.items.size() == 0) {
                searchView.showNoResults();
                searchView.setSortActionDisabled();
            } else {
                ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
                // Only non-empty results reach the ItemsBrowser. An empty answer leaves the
                // previous folder there.
                itemsBrowser.changeFolder(mLastSearchResult);
                searchView.showResults();
                searchView.setSortActionEnabled();
                TimeAndDateUtils timeAndDateUtils = mMapper.getValueForKey(TimeAndDateUtils.class);

                List<SearchViewModel> results = new ArrayList<>(mLastSearchResult.items.size());
                for (ItemInfo itemInfo : mLastSearchResult.items) {
                    SearchViewModel searchViewModel = new SearchViewModel();
                    searchViewModel.itemName = itemInfo.name;
                    // A missing date is passed as a null Long rather than as zero.
                    Long lastModified = (itemInfo.lastModified != null) ? itemInfo.lastModified.getTime() : null;
                    searchViewModel.itemDetails = FileBrowserIconsPresenter.getTimeAndContainingFolderDetails(mContext, timeAndDateUtils, itemInfo.href, lastModified);
                    searchViewModel.iconResourceId = FileBrowserIconsPresenter.getItemIcon(mContext, itemInfo);
                    searchViewModel.itemInfoResourceId = R.drawable.more;
                    results.add(searchViewModel);
                }
                // Rows keep the order of mLastSearchResult.items, so adapter positions map
                // directly to item indices in openItem and openItemInfo.
                searchView.showSearchResult(results);
            }
        }
    }

    @Override
    public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        SearchContract.View searchView = mSearchViewWeakReference.get();
        if (searchView != null) {
            if (mIsRefreshing) {
                handleEndOfRefresh(searchView);
            }
            searchView.hideSearchProgress();

            // After a failure, the recent searches (or the background) are shown again before the
            // error is reported.
            getRecentSearchesAndShowIfExist(searchView);
            searchView.handleException(errorCode, errorData);
        }
    }

    private void initSearchHint(String href, SearchContract.View searchView, String sharedWithMeHref) {
        // The hint is the base title plus a location suffix. An empty href adds the cloud drive
        // name, exactly "backups" adds the backup name, and the shared-with-me href adds its own
        // name. Any other href gets the base title only.
        StringBuilder hintBuilder = new StringBuilder(mContext.getString(R.string.searchQueryTitle));
        if (href.isEmpty()){
            hintBuilder.append(" ").append(mContext.getString(R.string.searchQueryLocationTitleCloudDrive));
        } else if ("backups".equals(href)) {
            hintBuilder.append(" ").append(mContext.getString(R.string.searchQueryLocationTitleBackup));
        } else if (sharedWithMeHref != null && href.equals(sharedWithMeHref)) {
            hintBuilder.append(" ").append(mContext.getString(R.string.searchQueryLocationTitleSharedWithMe));
        }
        searchView.setSearchHint(hintBuilder.toString());
    }

    private void initSearchTabsAndRootHref(String href, SearchContract.View searchView, String sharedWithMeHref) {
        // Tabs appear only for paths strictly inside a scope. "backups/phone" sets the devices tab
        // with root "backups", while "backups" itself or "backupsX" sets nothing and leaves
        // mRootHref unchanged.
        if (href.startsWith("backups")){
            if (href.length() > "backups".length() && '/' == href.charAt("backups".length())) {
                searchView.setTabs(mContext.getString(R.string.searchLocationDevices));
                mRootHref = "backups";
            }
        }
        else if (sharedWithMeHref != null && !sharedWithMeHref.isEmpty() && href.startsWith(sharedWithMeHref)){
            if (href.length() > sharedWithMeHref.length() && '/' == href.charAt(sharedWithMeHref.length())){
                searchView.setTabs(mContext.getString(R.string.searchLocationSharedWithMe));
                mRootHref = sharedWithMeHref;
            }
        }
        else if (!href.isEmpty())
        {
            searchView.setTabs(mContext.getString(R.string.searchLocationCloudDrive));
            mRootHref = "";
        }
    }


    /**
     * Asks the use case to delete one entry. When the list becomes empty the background is shown,
     * otherwise the row at deletedIndex is removed. Errors are ignored.
     */
    private void removeRecentSearch(final SearchContract.View searchView, String recentSearchQuery) {
        RecentSearches.Request request = new RecentSearches.Request();
        request.deleteRecentSearch = recentSearchQuery;
        UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, new UseCaseRunner.ResponseHandler<RecentSearches.Response>() {

            @Override
            public void handleResponse(RecentSearches.Response response) {
                if (response.recentSearches == null || response.recentSearches.length == 0) {
                    searchView.showSearchBackground();
                } else if (response.deletedIndex != null) {
                    searchView.removeRecentSearch(response.deletedIndex);
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
            }
        });
    }

    /**
     * An empty request fetches the stored list. Showing the background on an empty list or on an
     * error keeps the screen from staying blank.
     */
    private void getRecentSearchesAndShowIfExist(final SearchContract.View searchView) {
        RecentSearches.Request request = new RecentSearches.Request();
        UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, new UseCaseRunner.ResponseHandler<RecentSearches.Response>() {

            @Override
            public void handleResponse(RecentSearches.Response response) {
                if (response.recentSearches != null && response.recentSearches.length > 0) {
                    searchView.showRecentSearches(response.recentSearches);
                } else {
                    searchView.showSearchBackground();
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                searchView.showSearchBackground();
            }
        });
    }

    /**
     * Hides the pull-to-refresh indicator and clears the flag, so later plain searches do not
     * touch it.
     */
    private void handleEndOfRefresh(SearchContract.View searchView) {
        searchView.hideRefreshIndication();
        mIsRefreshing = false;
    }
}
