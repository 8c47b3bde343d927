/*
 * Runs the search screen from a signed-in browser against a fresh stub portal. It submits a query,
 * expects matches from the folder and its subfolder but not from other files, and copies one
 * result through its item sheet and the folder picker. It then reopens search to find the query
 * listed as recent and removes it, which brings the empty background back.
 */
package com.melterio.search;

import static com.melterio.testsupport.AppDriver.findText;
import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.kp.vbox.R;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.testsupport.StubPortal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * A per-test rule, so each test gets its own portal.
     */
    @Rule
    public final StubPortal mPortal = new StubPortal();

    /** Finds matches in the folder and below; the query is offered next time, and can be removed. */
    @Test
    public void findsFilesBelowFolderAndKeepsRecentSearches() throws Exception {
        mPortal.write("My Files/report-one.txt", "1");
        mPortal.write("My Files/sub/Report-two.txt", "2");
        mPortal.write("My Files/notes.txt", "n");
        FileBrowserActivity browser = new SignedInBrowser(mPortal).activity;

        SearchActivity search = openSearch(browser);
        EditText query = (EditText) search.findViewById(R.id.searchQuery);
        query.setText("report");
        // Submits the query as the keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = search.findViewById(R.id.searchResultsRecyclerView);
        // "report" must also find Report-two.txt, one folder down and with a capital R.
        waitFor("the results", () -> findText(results, "Report-two.txt") != null);
        List<String> shown = AppDriver.texts(results);
        assertTrue(shown.contains("report-one.txt"));
        assertFalse(shown.contains("notes.txt"));

        // A result's sheet copies it through the folder picker, whose answer comes to this screen.
        View row = findText(results, "report-one.txt");
        // findText yields the text view, so the walk climbs its parents until the row that holds
        // the info button.
        while (row.findViewById(R.id.fileBrowserRowInfo) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.fileBrowserRowInfo).performClick();
        waitFor("the item sheet", () -> SignedInBrowser.sheet(search) != null);
        SignedInBrowser.tapAction(search, R.drawable.copy);
        // The picker is walked from My Files into sub.
        SignedInBrowser.pickFolder(search, "My Files", "sub");
        // The copy is confirmed on the portal's own files, not in the app's views.
        waitFor("the copy on the stub", () -> mPortal.userFile("My Files/sub/report-one.txt").isFile());
        // Finished so that the next openSearch starts a new SearchActivity.
        search.finish();

        SearchActivity again = openSearch(browser);
        View recent = again.findViewById(R.id.searchRecentRecyclerView);
        // The query submitted earlier is now offered as a recent search.
        waitFor("the recent search", () -> findText(recent, "report") != null);
        ((View) findText(recent, "report").getParent()).findViewById(R.id.searchRecentRemove).performClick();
        // The remove button is a sibling of the query's text. After removal, the whole window is
        // searched so the text is gone from every list.
        waitFor("the recent search to go", () -> findText(again.getWindow().getDecorView(), "report") == null);
        // With no recent searches left, the background view is shown.
        assertEquals(View.VISIBLE, again.findViewById(R.id.searchBackground).getVisibility());
    }

    /**
     * Opens search from the browser's menu item and returns the SearchActivity that this started.
     */
    private SearchActivity openSearch(FileBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.action_search);
        return AppDriver.startedActivity(SearchActivity.class);
    }
}
