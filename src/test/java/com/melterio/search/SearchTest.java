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
import android.widget.GridView;

import com.kp.vbox.R;
import com.melterio.basic.ItemsBrowser;
import com.melterio.commands.StubPortal;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.fileBrowser.itemInfo.MenuItemsAdapter;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.BottomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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
    public void findsFilesBelowFolderAndKeepsRecentSearches() throws Exception {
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

        // A result's sheet copies it through the folder picker, whose answer comes to this screen.
        View row = findText(results, "report-one.txt");
        while (row.findViewById(R.id.fileBrowserRowInfo) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.fileBrowserRowInfo).performClick();
        waitFor("the item sheet", () -> sheet(search) != null);
        GridView actions = sheet(search).findViewById(R.id.actionsLayout);
        MenuItemsAdapter adapter = (MenuItemsAdapter) actions.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getIconResId(i) == R.drawable.copy) {
                actions.performItemClick(adapter.getView(i, null, actions), i, i);
            }
        }
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        FolderBrowserActivity picker = Robolectric.buildActivity(FolderBrowserActivity.class, request.intent).setup().get();
        SignedInBrowser.open(picker, "My Files");
        SignedInBrowser.open(picker, "sub");
        waitFor("sub in the picker", () -> "sub".equals(picker.getMapper().getValueForKey(ItemsBrowser.class).getName()));
        picker.findViewById(R.id.folderBrowserChooseFolder).performClick();
        shadowOf(search).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor("the copy on the stub", () -> mPortal.userFile("My Files/sub/report-one.txt").isFile());
        search.finish();

        SearchActivity again = openSearch(browser);
        View recent = again.findViewById(R.id.searchRecentRecyclerView);
        waitFor("the recent search", () -> findText(recent, "report") != null);
        ((View) findText(recent, "report").getParent()).findViewById(R.id.searchRecentRemove).performClick();
        waitFor("the recent search to go", () -> findText(again.getWindow().getDecorView(), "report") == null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.searchBackground).getVisibility());
    }

    private SearchActivity openSearch(FileBrowserActivity browser) {
        shadowOf(browser).clickMenuItem(R.id.action_search);
        return AppDriver.startedActivity(SearchActivity.class);
    }

    private static View sheet(SearchActivity search) {
        BottomDialog dialog = (BottomDialog) search.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
        return (dialog != null && dialog.isResumed()) ? dialog.getContentView() : null;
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
