package com.melterio.UseCases.search;

import com.melterio.UseCases.UseCase;

/**
 * Reads the recent searches, after adding or deleting one when asked. An empty request only reads.
 */
public interface RecentSearches extends UseCase<RecentSearches.Request, RecentSearches.Response> {
    class Request {
        public String addRecentSearch;
        public String deleteRecentSearch;
    }

    class Response {
        public String[] recentSearches;
        // The deleted search's position in the list as it was shown; null when nothing was deleted.
        public Integer deletedIndex;
    }
}
