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
import com.melterio.commands.StubPortal;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.testsupport.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StubPortal mPortal;

    @Before
    public void startPortal() throws Exception {
        mPortal = StubPortal.start();
        write("My Files/report-one.txt");
        write("My Files/sub/Report-two.txt");
        write("My Files/notes.txt");
    }

    @After
    public void stopPortal() {
        mPortal.stop();
    }

    /** Finds matches in the folder and below; the query is offered next time, and can be removed. */
    @Test
    public void findsFilesBelowFolderAndKeepsRecentSearches() {
        FileBrowserActivity browser = AppDriver.signIn(mPortal);
        View decor = browser.getWindow().getDecorView();
        waitFor("the root listing", () -> findText(decor, "My Files") != null);
        clickRow(findText(decor, "My Files"));
        waitFor("the home listing", () -> findText(decor, "notes.txt") != null);

        SearchActivity search = openSearch(browser);
        EditText query = (EditText) search.findViewById(R.id.searchQuery);
        query.setText("report");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View results = search.findViewById(R.id.searchResultsRecyclerView);
        waitFor("the results", () -> findText(results, "Report-two.txt") != null);
        List<String> shown = AppDriver.texts(results);
        assertTrue(shown.contains("report-one.txt"));
        assertFalse(shown.contains("notes.txt"));
        search.finish();

        SearchActivity again = openSearch(browser);
        View recent = again.findViewById(R.id.searchRecentRecyclerView);
        waitFor("the recent search", () -> findText(recent, "report") != null);
        View row = (View) findText(recent, "report").getParent();
        row.findViewById(R.id.searchRecentRemove).performClick();
        waitFor("the recent search to go", () -> findText(again.getWindow().getDecorView(), "report") == null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.searchBackground).getVisibility());
    }

    private SearchActivity openSearch(FileBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.action_search);
        return AppDriver.startedActivity(SearchActivity.class);
    }

    static void clickRow(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void write(String path) throws Exception {
        File file = mPortal.userFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes("UTF-8"));
    }
}
