package com.melterio.testsupport;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import com.kp.vbox.R;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.fileBrowser.itemInfo.MenuItemsAdapter;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;
import com.melterio.views.BottomDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The app signed in as alice on the stub portal from its launcher (AppDriver), with the file
 * browser open in "My Files"; drives rows, item actions sheets and the folder picker.
 */
public class SignedInBrowser {

    public final Mapper mapper;
    public final FileBrowserActivity activity;

    public SignedInBrowser(StubPortal portal) {
        activity = AppDriver.signIn(portal);
        mapper = activity.getMapper();
        open(activity, "My Files");
        waitForFolder(activity, "My Files");
    }

    /** Taps the info button of the named item's row: the item actions sheet opens. */
    public void showActions(String name) {
        row(activity, name).findViewById(R.id.fileBrowserRowInfo).performClick();
        idle();
    }

    /** Switches "available offline" on in each named file's actions sheet and waits for the downloads. */
    public SharedPreferencesOfflineAccessStorage keepOffline(String... names) {
        bindTransferService();
        final SharedPreferencesOfflineAccessStorage storage = mapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        for (final String name : names) {
            showActions(name);
            sheet().findViewById(R.id.offline_switch).performClick();
            ((BottomDialog) activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName())).dismiss();
            waitFor(name + " offline", () -> storage.hasHref("My Files/" + name)
                    && storage.getOfflineItemInfoForHref("My Files/" + name).status == OfflineItemInfo.Status.UPDATED);
        }
        return storage;
    }

    /** The system binds the app's transfer service. */
    public static void bindTransferService() {
        Application app = RuntimeEnvironment.getApplication();
        FileTransferService service = Robolectric.setupService(FileTransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileTransferService.class),
                service.onBind(new Intent(app, FileTransferService.class)));
    }

    /** Taps the action with this icon in the browser's open actions sheet. */
    public void tapAction(int iconId) {
        tapAction(activity, iconId);
    }

    /** Taps the action with this icon in the activity's open actions sheet. */
    public static void tapAction(MelterioActivity activity, int iconId) {
        GridView grid = sheet(activity).findViewById(iconId == R.drawable.new_link ? R.id.collaborationLayout : R.id.actionsLayout);
        MenuItemsAdapter adapter = (MenuItemsAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getIconResId(i) == iconId) {
                grid.performItemClick(adapter.getView(i, null, grid), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no such action");
    }

    /** The content of the browser's bottom sheet (item actions or name conflict). */
    public View sheet() {
        return sheet(activity);
    }

    /** The content of the activity's bottom sheet once it is shown, or null. */
    public static View sheet(MelterioActivity activity) {
        BottomDialog dialog = (BottomDialog) activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
        return (dialog != null && dialog.isResumed()) ? dialog.getContentView() : null;
    }

    /** Starts the folder picker the activity asked for and opens the path in it. */
    public static FolderBrowserActivity openPicker(Activity from, String... path) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        FolderBrowserActivity picker = Robolectric.buildActivity(FolderBrowserActivity.class, request.intent).setup().get();
        for (String name : path) {
            open(picker, name);
            waitForFolder(picker, name);
        }
        return picker;
    }

    /** Answers the folder picker the activity started: opens the path in it and taps choose. */
    public static void pickFolder(Activity from, String... path) {
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        FolderBrowserActivity picker = openPicker(from, path);
        picker.findViewById(R.id.folderBrowserChooseFolder).performClick();
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Taps the row of the named item in the activity's current folder. */
    public static void open(MelterioActivity activity, String name) {
        row(activity, name).performClick();
    }

    private static void waitForFolder(final MelterioActivity activity, final String name) {
        waitFor("the folder " + name, () -> name.equals(items(activity).getName()));
        idle();
    }

    private static View row(final MelterioActivity activity, final String name) {
        final RecyclerView list = activity.findViewById(R.id.fileBrowserTableRecyclerView);
        waitFor("the row " + name, () -> position(activity, name) >= 0
                && list.findViewHolderForAdapterPosition(position(activity, name)) != null);
        return list.findViewHolderForAdapterPosition(position(activity, name)).itemView;
    }

    private static ItemsBrowser items(MelterioActivity activity) {
        return activity.getMapper().getValueForKey(ItemsBrowser.class);
    }

    private static int position(MelterioActivity activity, String name) {
        ItemsBrowser items = items(activity);
        for (int i = 0; items != null && i < items.getNumberOfItems(); i++) {
            if (items.getItemAtIndex(i) != null && name.equals(items.getItemAtIndex(i).name)) {
                return i;
            }
        }
        return -1;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
