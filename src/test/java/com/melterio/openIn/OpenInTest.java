package com.melterio.openIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.melterio.commands.StubPortal;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.MelterioAlertDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OpenInTest {

    private static StubPortal sPortal;
    private SignedInBrowser mBrowser;

    @BeforeClass
    public static void startPortal() throws Exception {
        sPortal = StubPortal.start();
        Files.write(sPortal.userFile("My Files/report.txt").toPath(), "quarterly".getBytes());
        Files.write(sPortal.userFile("My Files/data.zzq").toPath(), "???".getBytes());
    }

    @AfterClass
    public static void stopPortal() {
        sPortal.stop();
    }

    /** The system binds the app's transfer service. */
    @Before
    public void bindTransferService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mBrowser = new SignedInBrowser(sPortal);
        FileTransferService service = Robolectric.setupService(FileTransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileTransferService.class),
                service.onBind(new Intent(app, FileTransferService.class)));
    }

    @Test
    public void openInDownloadsAndViewsTheFileThroughTheFileProvider() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        SignedInBrowser.open(mBrowser.activity, "report.txt");
        final Intent[] view = new Intent[1];
        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return view[0] != null;
            }
        });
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
        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mBrowser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getSimpleName()) != null;
            }
        });
        MelterioAlertDialog alert = (MelterioAlertDialog) mBrowser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getSimpleName());
        assertNotNull(alert.getView());
        assertTrue(alert.getArguments().toString().contains("zzq"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
