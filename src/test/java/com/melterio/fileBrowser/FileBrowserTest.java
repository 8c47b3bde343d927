/*
 * UI tests of FileBrowserActivity, signed in through AppDriver and SignedInBrowser against
 * sPortal, whose files are written once before all tests. Each test starts from a fresh sign-in
 * showing the two root entries. It acts through views, menus, dialogs and fragment tags, and waits
 * with waitFor polls on the presenter's item names, the title, overlays or toasts instead of fixed
 * sleeps. The cases cover folder navigation and back, a refresh landing after a picker closed, the
 * empty and offline overlays, pull to refresh, a 250-file folder, size sorting kept in
 * UserParamsStorage, passphrase prompts, and folder creation, including a name conflict and a
 * stopped portal. mLastDialog links consecutive dialog steps so that each step waits for a newer
 * dialog.
 */
package com.melterio.fileBrowser;

import static com.melterio.testsupport.AppDriver.dialog;
import static com.melterio.testsupport.AppDriver.findText;
import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.basic.ItemsBrowser;
import com.melterio.testsupport.StubPortal;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.sort.SortDialogFragment;
import com.melterio.testUtils.EspressoIdlingResource;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.BottomDialog;
import com.melterio.views.MelterioAlertDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4-7 and 22, signed in against the stub portal. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /**
     * As a class rule, one portal serves every test in the class. The files written in writeFiles
     * stay for all of them, so a test that adds a root entry must remove it.
     */
    @ClassRule
    public static final StubPortal sPortal = new StubPortal();
    private FileBrowserActivity mActivity;
    /** The input dialog answered last; the next prompt is a new one. */
    private MelterioAlertDialog mLastDialog;

    @BeforeClass
    public static void writeFiles() throws Exception {
        // The contents are 10, 300 and 50 spaces, which gives three distinct sizes.
        // Size-descending sorting must therefore yield b, c, a.
        sPortal.write("My Files/a.txt", " ".repeat(10));
        sPortal.write("My Files/b.txt", " ".repeat(300));
        sPortal.write("My Files/c.txt", " ".repeat(50));
        sPortal.write("My Files/Docs/inner.txt", " ");
        // The zero-padded format names the files f000.txt to f249.txt, which loadsMoreThanOnePage
        // counts and scrolls through.
        for (int i = 0; i < 250; i++) {
            sPortal.write(String.format("My Files/Many/f%03d.txt", i), " ");
        }
        sPortal.write("My Files/Secret/secret.txt", " ");
        // Its content is the passphrase that passphraseFolderAsksAndOpensOnTheRightOne enters
        // successfully for Secret.
        sPortal.write("My Files/Secret/.passphrase", "open sesame");
    }

    @Before
    public void signIn() {
        // The activity is rebuilt for each test, and the root must show exactly these two entries
        // before any test acts.
        mActivity = AppDriver.signIn(sPortal);
        waitForItems("My Files", "Shared With Me");
    }

    /**
     * Reads names from the presenter rather than from views, so items whose rows the RecyclerView
     * hasn't bound still count.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mActivity.getFileBrowserPresenter().getNumOfItems(); i++) {
            names.add(mActivity.getFileBrowserPresenter().getItemNameAtIndex(i));
        }
        return names;
    }

    /**
     * When the poll times out, the AssertionError is replaced by an equality assertion whose
     * message shows the expected and actual lists side by side.
     */
    private void waitForItems(String... names) {
        try {
            waitFor("the items", () -> names().equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), names());
        }
    }

    /** The files of the folder shown, in order (folders come first, ordered by the portal). */
    private void waitForFiles(String... names) {
        // Keeps only names ending in ".txt", so the folders Docs, Many and Secret don't disturb
        // the order check.
        waitFor("the files " + String.join(", ", names), () -> {
            List<String> files = names();
            files.removeIf(name -> !name.endsWith(".txt"));
            return files.equals(Arrays.asList(names));
        });
    }

    private String title() {
        return String.valueOf(mActivity.getSupportActionBar().getTitle());
    }

    private RecyclerView list() {
        return (RecyclerView) mActivity.findViewById(R.id.fileBrowserTableRecyclerView);
    }

    @Test
    public void opensAFolderAndGoesBack() {
        SignedInBrowser.open(mActivity, "My Files");
        // The check waits for both the title and a known file, so it doesn't pass on the title
        // alone while the old listing is still shown.
        waitFor("My Files", () -> title().equals("My Files") && names().contains("a.txt"));
        SignedInBrowser.open(mActivity, "Docs");
        waitForItems("inner.txt");
        assertEquals("Docs", title());

        mActivity.onBackPressed();
        waitFor("My Files again", () -> title().equals("My Files") && names().contains("Docs"));
    }

    @Test
    public void aRefreshLandingAfterThePickerClosedIsDropped() throws Exception {
        SignedInBrowser.open(mActivity, "My Files");
        waitFor("My Files", () -> names().contains("a.txt"));
        ActivityController<FolderBrowserActivity> picker = Robolectric.buildActivity(FolderBrowserActivity.class,
                FolderBrowserActivity.buildIntentForExternalUpload(mActivity, "Upload", "Pick", 1, "t", "")).setup();
        // My Files opens from the cache and is refreshed in the background; the picker closes first.
        SignedInBrowser.open(picker.get(), "My Files");
        // The picker is destroyed before its background refresh can land. The test passes if that
        // late refresh, awaited through the picker's idling resource, throws nothing.
        picker.pause().stop().destroy();
        EspressoIdlingResource work = (EspressoIdlingResource) picker.get().getMapper().getValueForKey(IdlingResourceTestsSync.class);
        waitFor("the refresh", () -> work.getIdlingResource().isIdleNow());
        SignedInBrowser.idle();
    }

    @Test
    public void anEmptyFolderShowsTheEmptyOverlay() {
        SignedInBrowser.open(mActivity, "Shared With Me");
        // No files are written under Shared With Me, so its listing is empty.
        waitFor("the empty overlay", () -> mActivity.findViewById(R.id.fileBrowserEmptyFolderLayout).isShown());
        assertEquals("Shared With Me", title());
    }

    @Test
    public void pullToRefreshShowsNewFiles() throws Exception {
        // The file goes to the user's root, so after the refresh the root gains a third entry.
        sPortal.write("new.txt", " ");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mActivity.findViewById(R.id.fileBrowserSwipeRefresh);
        // Reflection reads SwipeRefreshLayout's private mListener so the refresh the activity
        // registered can run without simulating a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        waitForItems("My Files", "Shared With Me", "new.txt");
        // The spinner must be off once the new listing has arrived.
        assertFalse(swipe.isRefreshing());
        // Deleting the file restores the two-entry root that signIn waits for in every other test.
        sPortal.userFile("new.txt").delete();
    }

    @Test
    public void loadsMoreThanOnePage() {
        SignedInBrowser.open(mActivity, "My Files");
        SignedInBrowser.open(mActivity, "Many");
        waitFor("all 250 files", () -> names().size() == 250);
        // After all 250 names are in the presenter, scrolling to the last index, 249, must bind a
        // row showing f249.txt.
        list().scrollToPosition(249);
        waitFor("the last row", () -> findText(list(), "f249.txt") != null);
    }

    @Test
    public void sortsBySizeDescendingAndKeepsIt() {
        SignedInBrowser.open(mActivity, "My Files");
        waitFor("My Files", () -> names().contains("a.txt"));
        shadowOf(mActivity).clickMenuItem(R.id.action_sort);
        waitFor("the sort dialog", () -> mActivity.getFragmentManager().findFragmentByTag(SortDialogFragment.class.getName()) != null);
        Dialog sort = ((SortDialogFragment) mActivity.getFragmentManager().findFragmentByTag(SortDialogFragment.class.getName())).getDialog();
        // The three clicks choose size, then descending order, then close the dialog.
        sort.findViewById(R.id.sortBySize).performClick();
        sort.findViewById(R.id.sortDescending).performClick();
        sort.findViewById(R.id.sortDoneButton).performClick();

        waitForFiles("b.txt", "c.txt", "a.txt");
        UserParamsStorage storage = ((MelterioApplication) mActivity.getApplication()).getMapper().getValueForKey(UserParamsStorage.class);
        // The choice is persisted: size sorting is stored as method 1, and descending as not
        // ascending.
        assertEquals(1, storage.getSortMethod());
        assertFalse(storage.getIsSortOrderAscending());
        // Opening Docs and coming back must keep the same order, not revert to the default.
        SignedInBrowser.open(mActivity, "Docs");
        waitForItems("inner.txt");
        mActivity.onBackPressed();
        waitForFiles("b.txt", "c.txt", "a.txt");
    }

    @Test
    public void passphraseFolderAsksAndOpensOnTheRightOne() {
        SignedInBrowser.open(mActivity, "My Files");
        SignedInBrowser.open(mActivity, "Secret");
        enterPassphrase("wrong");
        // A wrong passphrase brings up a new prompt, not the answered one, with the error line
        // visible.
        waitFor("the wrong passphrase message", () -> inputDialog() != null && inputDialog() != mLastDialog
                && inputDialog().getView().findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.wrong_phassphrase_msg),
                ((TextView) inputDialog().getView().findViewById(R.id.errorMsg)).getText().toString());

        enterPassphrase("open sesame");
        waitForItems("secret.txt");
        assertEquals("Secret", title());
    }

    @Test
    public void tooManyWrongPassphrasesSaySo() {
        SignedInBrowser.open(mActivity, "My Files");
        SignedInBrowser.open(mActivity, "Secret");
        // Each enterPassphrase waits for a fresh prompt, so the four wrong entries are four
        // separate answers. After the last one, the next prompt must show the too-many message.
        for (int i = 0; i < 4; i++) {
            enterPassphrase("wrong");
        }
        waitFor("the too-many message", () -> inputDialog() != mLastDialog && inputDialog() != null && mActivity.getString(R.string.too_many_wrong_phassphrase_msg)
                .equals(((TextView) inputDialog().getView().findViewById(R.id.errorMsg)).getText().toString()));
    }

    private MelterioAlertDialog inputDialog() {
        // The dialog is found by its class name used as the fragment tag.
        return (MelterioAlertDialog) dialog(mActivity, MelterioAlertDialog.class.getName());
    }

    private void enterPassphrase(String passphrase) {
        // Requiring a resumed dialog other than mLastDialog keeps one prompt from being answered
        // twice.
        waitFor("the passphrase prompt", () -> inputDialog() != null && inputDialog().isResumed()
                && inputDialog() != mLastDialog);
        mLastDialog = inputDialog();
        View view = mLastDialog.getView();
        ((EditText) view.findViewById(R.id.inputText)).setText(passphrase);
        view.findViewById(R.id.alertRightButton).performClick();
    }

    @Test
    public void createsAFolderAndReasksOnTheSameName() {
        SignedInBrowser.open(mActivity, "My Files");
        waitFor("My Files", () -> names().contains("a.txt"));
        createFolder("Reports");
        waitFor("the new folder opened", () -> title().equals("Reports"));
        // Checks the portal's disk, not only the UI, for the created folder.
        assertTrue(sPortal.userFile("My Files/Reports").isDirectory());

        mActivity.onBackPressed();
        waitFor("My Files with Reports", () -> title().equals("My Files") && names().contains("Reports"));
        createFolder("Reports");
        // Creating the same name again must re-ask in a new dialog with the conflict message
        // shown.
        waitFor("the name asked again", () -> inputDialog() != null && inputDialog() != mLastDialog
                && inputDialog().getView().findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.folderNameConflictMsg),
                ((TextView) inputDialog().getView().findViewById(R.id.errorMsg)).getText().toString());
    }

    @Test
    public void aFolderNotCreatedForAnotherReasonSaysSo() throws Exception {
        SignedInBrowser.open(mActivity, "My Files");
        waitFor("My Files", () -> names().contains("a.txt"));
        // Stopping the portal makes the create request fail. The finally block restarts it,
        // because the class rule is shared by later tests.
        sPortal.stop();
        try {
            createFolder("Later");
            // One error for the folder and one for the listing refreshed after it.
            waitFor("both errors", () -> ShadowToast.shownToastCount() == 2);
            // The later of the two toasts must be the network error.
            assertEquals(mActivity.getString(R.string.errorNetwork), ShadowToast.getTextOfLatestToast());
        } finally {
            sPortal.restart();
        }
    }

    /** Through the "new" button, the create sheet and the name dialog. */
    private void createFolder(String name) {
        mActivity.findViewById(R.id.fileBrowserNew).performClick();
        // Creating goes through the "new" button, then the bottom sheet found by its class-name
        // tag, then the name dialog.
        waitFor("the create sheet", () -> mActivity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName()) != null);
        ((BottomDialog) mActivity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName()))
                .getContentView().findViewById(R.id.createFolder).performClick();
        waitFor("the name dialog", () -> inputDialog() != null && inputDialog().isResumed()
                && inputDialog() != mLastDialog);
        mLastDialog = inputDialog();
        View view = mLastDialog.getView();
        ((EditText) view.findViewById(R.id.inputText)).setText(name);
        view.findViewById(R.id.alertRightButton).performClick();
    }

    @Test
    public void offlineShowsTheOfflineOverlayAndHidesOnlineActions() {
        ItemsBrowser itemsBrowser = ((MelterioApplication) mActivity.getApplication()).getMapper().getValueForKey(ItemsBrowser.class);
        // The Docs href is derived from the first root item, My Files, which signIn has just
        // confirmed comes first.
        String docsHref = itemsBrowser.getItemAtIndex(0).href + "/Docs";
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing all networks must happen before the new activity is built, so that it starts
        // offline.
        shadowOf(connectivityManager).clearAllNetworks();

        // The startHref extra opens a new activity directly at Docs instead of at the root.
        mActivity = Robolectric.buildActivity(FileBrowserActivity.class,
                new Intent(mActivity, FileBrowserActivity.class).putExtra("startHref", docsHref)).setup().get();
        waitFor("the offline overlay", () -> mActivity.findViewById(R.id.fileBrowserOffline).isShown());
        // Offline, the "new" button is gone. The sort item exists in the menu but is hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.fileBrowserNew).getVisibility());
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.fileBrowserToolbar);
        waitFor("the menu", () -> toolbar.getMenu().findItem(R.id.action_sort) != null);
        assertFalse(toolbar.getMenu().findItem(R.id.action_sort).isVisible());
    }
}
