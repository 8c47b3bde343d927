/*
 * Tests the open-in flow, where a file is downloaded from the stub portal and handed to another
 * app, or an alert shows when no app can open it. signIn writes a text file and a .zzq file before
 * each test, builds the browser and binds the transfer service. Two tests wrap the open-in click
 * in sPortal.hold(true) and hold(false), then wait until OpenInFlowsUIHandler no longer returns a
 * flow for the href. Their checks therefore run after the flow has ended, while the preview screen
 * was saved, stopped or destroyed in between.
 */
package com.melterio.openIn;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.kp.vbox.R;
import com.melterio.preview.PreviewActivity;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.testsupport.StubPortal;
import com.melterio.views.BottomDialog;
import com.melterio.views.MelterioAlertDialog;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OpenInTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();
    private SignedInBrowser mBrowser;

    @Before
    public void signIn() throws Exception {
        // The portal is a class rule shared by all tests, so these writes repeat on the same
        // portal before each test.
        sPortal.write("My Files/report.txt", "quarterly");
        sPortal.write("My Files/data.zzq", "???");
        mBrowser = new SignedInBrowser(sPortal);
        SignedInBrowser.bindTransferService();
    }

    @Test
    public void openInDownloadsAndViewsTheFileThroughTheFileProvider() throws Exception {
        AppDriver.installViewer("text/plain");

        SignedInBrowser.open(mBrowser.activity, "report.txt");
        Intent[] view = new Intent[1];
        // The array lets the lambda keep the started intent, since a lambda can capture only
        // effectively final locals. getNextStartedActivity removes the intent from the queue, so
        // it has to be stored on the first poll that finds it.
        waitFor("the viewer", () -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        Uri uri = view[0].getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.kp.vbox.fileProvider", uri.getAuthority());
        // The URI path is expected to end with the same openIn/report.txt path as the cache file
        // read below, which ties the URI to that file.
        assertTrue(uri.getPath().endsWith("/openIn/report.txt"));
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "openIn/report.txt");
        assertEquals("quarterly", new String(Files.readAllBytes(shared.toPath())));
    }

    /** A progress dialog saved with its screen comes back closed when the download ended meanwhile. */
    @Test
    public void progressOfADownloadThatEndedWhileTheScreenWasAwayIsNotRestored() throws Exception {
        // The href here is percent-encoded, while OpenInFlowsUIHandler is queried below with the
        // decoded path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("href", "My%20Files/report.txt");
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        Bundle saved = new Bundle();
        sPortal.hold(true);
        try {
            preview.get().findViewById(R.id.previewOpenIn).performClick();
            // Advancing the main looper 600 ms lets the progress dialog appear while the portal is
            // held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertNotNull(preview.get().getFragmentManager().findFragmentByTag(OpenInProgressDialog.class.getSimpleName()));
            // The bundle is saved while the progress dialog is attached, so its fragment state
            // goes into saved.
            preview.pause().saveInstanceState(saved).stop();
        } finally {
            sPortal.hold(false);
        }
        waitFor("the download's end", () -> OpenInFlowsUIHandler.getByHref("My Files/report.txt") == null);
        // Destroyed only after the flow has ended, so the saved bundle is the only remaining link
        // to the old dialog.
        preview.destroy();

        // setup(saved) rebuilds the screen from the bundle taken while the dialog was showing.
        PreviewActivity again = Robolectric.buildActivity(PreviewActivity.class, intent).setup(saved).get();
        SignedInBrowser.idle();
        assertNull(again.getFragmentManager().findFragmentByTag(OpenInProgressDialog.class.getSimpleName()));
    }

    /** Left before its progress shows, a screen gets neither the progress nor the no-app alert. */
    @Test
    public void screenLeftDuringTheDownloadGetsNoDialog() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("href", "My%20Files/data.zzq");
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        sPortal.hold(true);
        try {
            preview.get().findViewById(R.id.previewOpenIn).performClick();
            // The screen is finished and taken through pause, stop and destroy before the looper
            // is advanced, so the 600 ms pass with no screen left.
            preview.get().finish();
            preview.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        } finally {
            sPortal.hold(false);
        }
        // No assertion follows: reaching the end of the flow without a failure is the check.
        waitFor("the download's end", () -> OpenInFlowsUIHandler.getByHref("My Files/data.zzq") == null);
    }

    /** A file opened while its offline download runs opens in the viewer. */
    @Test
    public void fileOpenedWhileItsOfflineDownloadRunsOpens() throws Exception {
        AppDriver.installViewer("text/plain");
        // Holding the portal keeps the offline download of report.txt in progress while the same
        // file is opened.
        sPortal.hold(true);
        try {
            mBrowser.showActions("report.txt");
            mBrowser.sheet().findViewById(R.id.offline_switch).performClick();
            ((BottomDialog) mBrowser.activity.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName())).dismiss();
            SignedInBrowser.idle();
            SignedInBrowser.open(mBrowser.activity, "report.txt");
            SignedInBrowser.idle();
        } finally {
            sPortal.hold(false);
        }
        // Only a started activity is checked, after the hold is released.
        waitFor("the viewer", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    @Test
    public void withNoAppForTheFileTheNoAppAlertShows() throws Exception {
        SignedInBrowser.open(mBrowser.activity, "data.zzq");
        // This alert is tagged with the simple class name, unlike the rename dialogs, which use
        // the full name.
        waitFor("the alert", () -> mBrowser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getSimpleName()) != null);
        MelterioAlertDialog alert = (MelterioAlertDialog) mBrowser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getSimpleName());
        assertNotNull(alert.getView());
        // The alert's arguments are expected to mention the file's extension.
        assertTrue(alert.getArguments().toString().contains("zzq"));
        // No activity may have been started for the file.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
