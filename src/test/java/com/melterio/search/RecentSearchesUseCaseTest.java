/*
 * Runs RecentSearchesUseCase directly, with a Mapper holding a SharedPreferences-backed
 * UserParamsStorage over the test file systems. Each run builds one request that may add a query,
 * delete one, both or neither. The response carries the stored list and, after a delete, the index
 * of the removed row.
 */
package com.melterio.search;

import static com.melterio.basic.fileSystemManager.EncryptedFileSystemTest.startFileSystems;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melterio.UseCases.search.RecentSearches;
import com.melterio.UseCases.search.RecentSearchesUseCase;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesUserParamsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentSearchesUseCaseTest {

    /** The stored set comes back in one order, so the deleted index names the row shown; a repeat is kept once. */
    @Test
    public void orderIsStableAndDeletedIndexMatchesTheRow() throws Exception {
        Mapper mapper = new Mapper();
        mapper.addValueForKey(UserParamsStorage.class,
                new SharedPreferencesUserParamsStorage(RuntimeEnvironment.getApplication(), startFileSystems(mapper)));
        // Of these six adds, the duplicate "budget" is kept once and the blank " " not at all.
        // "Report" and "report" both stay, so matching is case-sensitive.
        for (String query : new String[]{"budget", "Report", "archive", "report", "budget", " "}) {
            run(mapper, query, null);
        }
        // The expected order puts letters before case, with Report ahead of report, and it must be
        // the same on every read.
        assertArrayEquals(new String[]{"archive", "budget", "Report", "report"}, run(mapper, null, null).recentSearches);

        RecentSearches.Response deleted = run(mapper, null, "Report");
        // Before the delete the list was archive(0), budget(1), Report(2), so the index names the
        // row that was removed.
        assertEquals(Integer.valueOf(2), deleted.deletedIndex);
        assertArrayEquals(new String[]{"archive", "budget", "report"}, deleted.recentSearches);
        // Deleting a query that is not stored yields no index.
        assertNull(run(mapper, null, "missing").deletedIndex);
    }

    /**
     * A null field means no add or no delete. A new use case is built per call, so only the
     * storage carries state between runs.
     */
    private static RecentSearches.Response run(Mapper mapper, String add, String delete) throws Exception {
        RecentSearches.Request request = new RecentSearches.Request();
        request.addRecentSearch = add;
        request.deleteRecentSearch = delete;
        return new RecentSearchesUseCase().startRequest(request, mapper);
    }
}
