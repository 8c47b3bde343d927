/*
 * Loads the stored set and sorts it. It then optionally adds a non-blank search not already
 * present and stores the set, and optionally removes a search, stores again and reports the
 * removed entry's sorted index. Adding runs before deleting, so a request with both fields sees
 * the added entry when it deletes; the same string in both fields is added and removed in one
 * call.
 */
package com.melterio.UseCases.search;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The storage keeps a set, so the list is always given sorted by name: the same searches give the
 * same rows, and deletedIndex names the row that was removed.
 */
public class RecentSearchesUseCase implements RecentSearches {

    public RecentSearchesUseCase() {
    }

    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        UserParamsStorage userParamsStorage = mapper.getValueForKey(UserParamsStorage.class);
        // May be null; sorted then starts from an empty list.
        Set<String> stored = userParamsStorage.getRecentSearches();
        List<String> recentSearches = sorted(stored);
        Response response = new Response();

        // The blank check uses the trimmed text, but the untrimmed string is compared and stored,
        // so " cat" and "cat" are separate entries.
        if (request.addRecentSearch != null && !request.addRecentSearch.trim().isEmpty()
                && !recentSearches.contains(request.addRecentSearch)) {
            recentSearches.add(request.addRecentSearch);
            userParamsStorage.storeRecentSearches(new HashSet<>(recentSearches));
            // Re-sorted because add appended at the end; e.g. stored {"b","c"} plus "a" gives
            // ["a","b","c"], so a delete in the same call gets the sorted index.
            recentSearches = sorted(recentSearches);
        }

        if (request.deleteRecentSearch != null) {
            // Exact, case-sensitive match; e.g. deleting "B" from ["a","B","c"] gives deletedIndex
            // 1 and leaves ["a","c"]. An unknown name stores nothing and leaves deletedIndex null.
            int index = recentSearches.indexOf(request.deleteRecentSearch);
            if (index != -1) {
                recentSearches.remove(index);
                userParamsStorage.storeRecentSearches(new HashSet<>(recentSearches));
                response.deletedIndex = index;
            }
        }

        response.recentSearches = recentSearches.toArray(new String[recentSearches.size()]);
        return response;
    }

    @Override
    public UseCaseType getUseCaseType() {
        return UseCaseType.FOREGROUND_USE_CASE_TYPE;
    }

    private static List<String> sorted(Collection<String> searches) {
        List<String> list = (searches == null) ? new ArrayList<String>() : new ArrayList<>(searches);
        Collections.sort(list, BY_NAME);
        return list;
    }

    // Case-insensitive, with exact order breaking ties so the order never depends on the set.
    private static final Comparator<String> BY_NAME = new Comparator<String>() {
        @Override
        public int compare(String first, String second) {
            int result = first.compareToIgnoreCase(second);
            // E.g. "Abc" and "abc" are equal ignoring case, so compareTo decides and puts "Abc"
            // first, because uppercase letters sort lower.
            return (result != 0) ? result : first.compareTo(second);
        }
    };
}
