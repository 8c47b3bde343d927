/*
 * Checks the available-offline feature end to end against a stub portal. The portal is a
 * non-static JUnit @Rule, so each test gets its own instance, and writeFiles seeds a text file and
 * a small PNG before each test. The tests build a SignedInBrowser, mark files for offline use,
 * then drive AvailableOfflineActivity, the preview screen and the offline settings screen with
 * Robolectric. Connectivity is simulated through the shadow ConnectivityManager and
 * CONNECTIVITY_ACTION broadcasts. localCopy reads back what the cloud file system holds locally,
 * so updates can be compared with the portal content.
 */
package com.melterio.offline;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.testsupport.StubPortal;
import com.melterio.preview.PreviewActivity;
import com.melterio.preview.PreviewViewPager;
import com.melterio.settings.OfflineAccessSettingsActivity;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.BottomDialog;
import com.melterio.views.RadioButtonsDialog;
import com.melterio.views.TouchImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AvailableOfflineTest {
    /**
     * The Robolectric application, used for system services, broadcasts and the queue of started
     * activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final StubPortal mPortal = new StubPortal();
    /**
     * Assigned by each test. localCopy reads the file system manager from its mapper, so it must
     * be set before localCopy is called.
     */
    private SignedInBrowser mBrowser;

    @Before
    public void writeFiles() throws Exception {
        // Bigger than the photo, so sorting by size turns the name order round.
        mPortal.write("My Files/a-notes.txt", " ".repeat(4096));
        // A 4 by 3 RGB image encoded as PNG through ImageIO and written straight into the portal's
        // file, so the preview has a real image to decode.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", mPortal.userFile("My Files/b-photo.png"));
    }

    /** Marked files download, list, sort, open without connectivity, update and are removed. */
    @Test
    public void offlineFilesListSortOpenOfflineUpdateAndRemove() throws Exception {
        mBrowser = new SignedInBrowser(mPortal);
        // Both files are marked; the list below is expected in name order, a before b, whatever
        // order they were marked in.
        mBrowser.keepOffline("b-photo.png", "a-notes.txt");

        AvailableOfflineActivity offline = Robolectric.buildActivity(AvailableOfflineActivity.class).setup().get();
        assertEquals(Arrays.asList("a-notes.txt", "b-photo.png"), rowNames(offline));

        shadowOf(offline).clickMenuItem(R.id.action_sort);
        // Both the fragment and its dialog's content must exist before the sort options can be
        // clicked.
        waitFor("the sort dialog", () -> sortDialog(offline) != null && sortDialog(offline).findViewById(R.id.sortBySize) != null);
        Dialog sort = sortDialog(offline);
        sort.findViewById(R.id.sortBySize).performClick();
        sort.findViewById(R.id.sortAscending).performClick();
        sort.findViewById(R.id.sortDoneButton).performClick();
        // Ascending by size puts the small photo first, which turns the name order round.
        waitFor("the size order", () -> Arrays.asList("b-photo.png", "a-notes.txt").equals(rowNames(offline)));

        // Without connectivity the photo opens from its local copy.
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The networks and their infos are saved before the networks are cleared, so the same
        // pairs can be added back later.
        List<Network> networks = new ArrayList<>(Arrays.asList(connectivity.getAllNetworks()));
        List<NetworkInfo> infos = new ArrayList<>();
        for (Network network : networks) {
            infos.add(connectivity.getNetworkInfo(network));
        }
        shadowOf(connectivity).clearAllNetworks();
        row(offline, "b-photo.png").performClick();
        // The click starts an activity through the shadow application, so the intent is taken from
        // its queue and the preview is built from it by hand.
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        PreviewViewPager pager = preview.findViewById(R.id.previewPagerView);
        waitFor("the photo", () -> {
            // instantiateItem gives the page fragment at position 0. Its view may not exist yet,
            // so the check treats a null view as not ready until the image has a drawable.
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
            return page != null && ((TouchImageView) page.findViewById(R.id.previewImageView)).getDrawable() != null;
        });
        // A file that can't be previewed opens in another app from its local copy.
        AppDriver.installViewer("text/plain");
        row(offline, "a-notes.txt").performClick();
        SignedInBrowser.idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());
        // Connectivity is restored from the saved pairs, index by index, before the update step,
        // which needs the portal.
        for (int i = 0; i < networks.size(); i++) {
            shadowOf(connectivity).addNetwork(networks.get(i), infos.get(i));
        }

        // The file changed on the portal: "update" in its sheet brings the new content.
        mPortal.write("My Files/a-notes.txt", "changed");
        // The row's info view opens the item's bottom sheet. The update entry is waited on with
        // isShown because it can exist while hidden.
        row(offline, "a-notes.txt").findViewById(R.id.fileBrowserRowInfo).performClick();
        waitFor("the update entry", () -> SignedInBrowser.sheet(offline) != null && SignedInBrowser.sheet(offline).findViewById(R.id.offline_update_layout).isShown());
        SignedInBrowser.sheet(offline).findViewById(R.id.offline_update_layout).performClick();
        // localCopy returns null until the local file can be read, and calling equals on the
        // literal tolerates that null.
        waitFor("the new content", () -> "changed".equals(localCopy("a-notes.txt")));

        // Switched off on the offline screen, the photo leaves the list.
        row(offline, "b-photo.png").findViewById(R.id.fileBrowserRowInfo).performClick();
        waitFor("the sheet", () -> SignedInBrowser.sheet(offline) != null);
        SignedInBrowser.sheet(offline).findViewById(R.id.offline_switch).performClick();
        ((BottomDialog) offline.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName())).dismiss();
        waitFor("the photo to go", () -> Arrays.asList("a-notes.txt").equals(rowNames(offline)));
    }

    /** With "On Wi-Fi only", a file changed on the portal is updated when Wi-Fi comes, not on mobile data. */
    @Test
    public void changedFileIsUpdatedWhenAConnectionTheUpdateModeAllowsComes() throws Exception {
        mBrowser = new SignedInBrowser(mPortal);
        // keepOffline returns the offline storage, which is used later to read the item's status.
        SharedPreferencesOfflineAccessStorage storage = mBrowser.keepOffline("a-notes.txt");
        OfflineAccessSettingsActivity settings = Robolectric.buildActivity(OfflineAccessSettingsActivity.class).setup().get();
        settings.findViewById(R.id.offlineSettingsUpdateMode).performClick();
        waitFor("the update modes", () -> AppDriver.dialog(settings, RadioButtonsDialog.class.getName()) != null);
        View modes = AppDriver.dialog(settings, RadioButtonsDialog.class.getName()).getView();
        ((RadioGroup) modes.findViewById(R.id.radio_group)).getChildAt(1).performClick();
        modes.findViewById(R.id.alertRightButton).performClick();
        // The portal copy gets new content and a last-modified time one minute ahead of the
        // current time.
        mPortal.write("My Files/a-notes.txt", "changed").setLastModified(System.currentTimeMillis() + 60000);
        // The portal sends its dates in its own time zone, UTC; the device is east of it.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only inside the try, and the finally restores the saved zone
        // so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // After this broadcast the item is expected to have status UPDATED while the local
            // copy still holds the original 4096 bytes, so no download has replaced it.
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            SignedInBrowser.idle();
            // The real sleep gives background work time to run between the two idle calls.
            Thread.sleep(1000);
            SignedInBrowser.idle();
            assertEquals(OfflineItemInfo.Status.UPDATED, storage.getOfflineItems().get(0).status);
            assertEquals(4096, localCopy("a-notes.txt").length());

            // A device without Wi-Fi has no Wi-Fi network info.
            ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The original Wi-Fi info is kept so it can be put back. With it removed, the
            // broadcast has to leave the copy unchanged.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            SignedInBrowser.idle();
            assertEquals(4096, localCopy("a-notes.txt").length());

            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            // Putting the info back and marking it connected makes the next broadcast the one that
            // allows the download.
            shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("the new content", () -> "changed".equals(localCopy("a-notes.txt")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Returns the sort dialog only once the fragment exists and has created it; otherwise it
     * returns null. The lookup uses the framework fragment manager, not the support one.
     */
    private static Dialog sortDialog(AvailableOfflineActivity activity) {
        DialogFragment sort = (DialogFragment) activity.getFragmentManager().findFragmentByTag("SortDialogFragment");
        return (sort != null) ? sort.getDialog() : null;
    }

    /**
     * Idles first so pending adapter changes are applied. It then measures and lays the list out
     * at a fixed 480 by 2000 pixels so the rows get view holders, which requires every row to fit
     * in that height.
     */
    private static RecyclerView laidOutList(AvailableOfflineActivity activity) {
        SignedInBrowser.idle();
        RecyclerView list = activity.findViewById(R.id.offlineItemsRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static View row(AvailableOfflineActivity activity, String name) {
        // The name must be in the list: the row is found by its position in rowNames.
        return laidOutList(activity).findViewHolderForAdapterPosition(rowNames(activity).indexOf(name)).itemView;
    }

    /**
     * Reads each row's name in adapter order. Each call lays the list out again, so the result
     * follows the current sort.
     */
    private static List<String> rowNames(AvailableOfflineActivity activity) {
        RecyclerView list = laidOutList(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.fileBrowserRowName)).getText().toString());
        }
        return names;
    }

    /**
     * Reads the local copy through the cloud file system, decoding the percent-encoded path first,
     * and returns the content as UTF-8. Any failure, including a file not yet present, gives null,
     * so waitFor can keep polling.
     */
    private String localCopy(String name) {
        try {
            FileSystemManager fileSystems = mBrowser.mapper.getValueForKey(FileSystemManager.class);
            try (InputStream in = fileSystems.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID)
                    .getFileInputStream(StringUtils.decodeString("My%20Files/" + name))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
