/*
 * Defines the two-way contract of the search screen. The view forwards user gestures through
 * UserActionsListener, and the presenter answers through View calls that show progress, results,
 * recent searches, sort state, errors or navigation.
 */
package com.melterio.search;

import com.melterio.basic.EpicException;

import java.util.List;

public interface SearchContract {
	interface UserActionsListener {
		void showSearch(String href);

		void clearRecentSearch(String recentSearch);

		void searchInFolder(String query, String href);

		void searchInRootFolder(String query);

		void refreshSearchInFolder(String query, String href, boolean isRootTab);

		void sortRequest();

		/**
		 * The sort method and direction are stored by the presenter and echoed back through
		 * showSortDialog.
		 */
		void sortSearchResults(String queryText, String href, int sortMethod, boolean isSortOrderAscending);

		void tabChanged(boolean newTabIsRoot, String href);

		/**
		 * Positions index the result list that the presenter last received.
		 */
		void openItem(int position);

		void openItemInfo(int itemPosition);

		void queryChanged();
	}

	interface View {
		void showSortDialog(int sortMethod, boolean isSortOrderAscending);

		void setSortActionDisabled();

		void setSortActionEnabled();

		void hideRefreshIndication();

		void showSearchResult(List<SearchViewModel> searchViewModel);

		void showNoResults();

		void hideSearchProgress();

		void setTabs(String rootTabTitle);

		void showSearchBackground();

		void showSearchProgress();

		void setSearchHint(String hint);

		void showRecentSearches(String[] recentSearches);

		void removeRecentSearch(int position);

		/**
		 * Receives the error code and data that the search use case reported.
		 */
		void handleException(EpicException.EpicErrorCode errorCode, String errorData);

		void openFolder(String href);

		void previewFile(String href);

		void openInFile(String href);

		void showItemInfo(int position);

		void showResults();
	}
}
