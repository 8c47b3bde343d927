package com.melterio.openIn;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.testsupport.StubPortal;
import com.melterio.views.MelterioAlertDialog;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenInTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();
    private SignedInBrowser mBrowser;

    @Before
    public void signIn() throws Exception {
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
        waitFor("the viewer", () -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        Uri uri = view[0].getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.kp.vbox.fileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/openIn/report.txt"));
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "openIn/report.txt");
        assertEquals("quarterly", new String(Files.readAllBytes(shared.toPath())));
    }

    @Test
    public void withNoAppForTheFileTheNoAppAlertShows() throws Exception {
        SignedInBrowser.open(mBrowser.activity, "data.zzq");
        waitFor("the alert", () -> mBrowser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getSimpleName()) != null);
        MelterioAlertDialog alert = (MelterioAlertDialog) mBrowser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getSimpleName());
        assertNotNull(alert.getView());
        assertTrue(alert.getArguments().toString().contains("zzq"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
