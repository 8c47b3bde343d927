/*
 * Exercises each way a file reaches the portal through the app: the create sheet's document
 * picker, the camera, single and multiple shares, a share resumed after a permission grant, and
 * cancel and retry sent straight to FileTransferService. Each test signs in against its own stub
 * portal and answers the activities the app starts with results. It then delivers recorded
 * startService intents by hand through runStartedServices, after any step that starts the service,
 * and polls the stub's data folder for the expected text.
 */
package com.melterio.upload;

import static com.melterio.testsupport.AppDriver.findText;
import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.kp.vbox.R;
import com.melterio.testsupport.StubPortal;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.fileTransfer.FileTransferService;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;
import com.melterio.core.application.MelterioApplication;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.upload.externalUpload.ExternalUploadActivity;
import com.melterio.views.BottomDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final StubPortal mPortal = new StubPortal();
    private FileBrowserActivity mBrowser;
    /**
     * Created from the first started intent of a test and kept, so later cancel and retry intents
     * reach the same service instance.
     */
    private ServiceController<FileTransferService> mService;

    @Test
    public void documentPickedFromDeviceUploadsIntoOpenFolder() throws Exception {
        mBrowser = new SignedInBrowser(mPortal).activity;
        // Registered before the picker answers, so the app can open the URI as soon as it receives
        // it.
        Uri document = serve("content://com.example.documents/document/picked.txt", "picked content");

        createMenuItem(R.id.createUpload);
        // The create entry must start a document picker for a result; the test answers it with the
        // served URI as the result's data.
        ShadowActivity.IntentForResult picker = shadowOf(mBrowser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(mBrowser).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        runStartedServices();

        waitForOnStub("My Files/picked.txt", "picked content");
        // Backing out of My Files and opening it again loads its listing anew, where the uploaded
        // row must appear.
        mBrowser.onBackPressed();
        SignedInBrowser.open(mBrowser, "My Files");
        waitFor("the upload in the listing", () -> findText(mBrowser.getWindow().getDecorView(), "picked.txt") != null);
    }

    @Test
    public void cameraPhotoUploadsIntoOpenFolder() throws Exception {
        mBrowser = new SignedInBrowser(mPortal).activity;
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The app's media store call goes to MediaScanner, which answers with the file URI it was
        // given.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        createMenuItem(R.id.createFromCamera);
        ShadowActivity.IntentForResult camera = shadowOf(mBrowser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app names the photo's file in EXTRA_OUTPUT; the test writes there as the camera
        // would, before answering.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(photo.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        // No result intent: the app must find the photo through the file it named, not through
        // returned data.
        shadowOf(mBrowser).receiveResult(camera.intent, Activity.RESULT_OK, null);

        waitForOnStub("My Files/" + photo.getName(), "jpeg bytes");
    }

    @Test
    public void filesSharedFromAnotherAppUploadIntoFolderPicked() throws Exception {
        mPortal.userFile("My Files/inbox").mkdirs();
        mBrowser = AppDriver.signIn(mPortal);
        // Gallery gives each shared URI a display name from its last path segment, which the share
        // screen shows as the file name checked below.
        Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
        Uri one = serve("content://com.example.gallery/shared/one.txt", "first");
        Uri two = serve("content://com.example.gallery/shared/two.txt", "second");
        Uri three = serve("content://com.example.gallery/shared/three.txt", "third");

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, one);
        ExternalUploadActivity single = Robolectric.buildActivity(ExternalUploadActivity.class, send).setup().get();
        assertEquals("one.txt", ((EditText) single.findViewById(R.id.extUpFileName)).getText().toString());
        single.findViewById(R.id.extUpSelectFolder).performClick();
        // The single share's picker is answered with only inbox, while the multiple share's needs
        // My Files first, since inbox lies under My Files: the two pickers start at different
        // levels.
        SignedInBrowser.pickFolder(single, "inbox");
        single.findViewById(R.id.extUpUpload).performClick();
        runStartedServices();
        waitForOnStub("My Files/inbox/one.txt", "first");

        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(two, three));
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        ExternalUploadActivity multiple = Robolectric.buildActivity(ExternalUploadActivity.class, sendMultiple).setup().get();
        // The multiple share opens its picker without a tap and starts the uploads once the folder
        // is chosen, with no upload button pressed.
        SignedInBrowser.pickFolder(multiple, "My Files", "inbox");
        runStartedServices();
        waitForOnStub("My Files/inbox/two.txt", "second");
        waitForOnStub("My Files/inbox/three.txt", "third");
    }

    /** A share screen recreated (turned, say) while its folder picker is open uploads into the folder picked. */
    @Test
    public void sharedFilesUploadWhenTheScreenIsRecreatedWhileThePickerIsOpen() throws Exception {
        mPortal.userFile("My Files/inbox").mkdirs();
        mBrowser = AppDriver.signIn(mPortal);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, serve("content://com.example.gallery/shared/one.txt", "first"));
        // The single share's picker needs the change-folder tap, and the recreated screen must
        // keep the picked folder for its upload button.
        pickAfterRecreation(send, true, "inbox").findViewById(R.id.extUpUpload).performClick();
        runStartedServices();
        waitForOnStub("My Files/inbox/one.txt", "first");

        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(serve("content://com.example.gallery/shared/two.txt", "second"))));
        // The multiple share opens its picker unasked, and the recreated screen must start the
        // upload from the delivered result alone.
        pickAfterRecreation(sendMultiple, false, "My Files", "inbox");
        runStartedServices();
        waitForOnStub("My Files/inbox/two.txt", "second");
    }

    /** Opens the share screen's folder picker, recreates the screen, answers the picker with the path and resumes the screen. */
    private static ExternalUploadActivity pickAfterRecreation(Intent share, boolean tapChangeFolder, String... path) {
        ActivityController<ExternalUploadActivity> first = Robolectric.buildActivity(ExternalUploadActivity.class, share).setup();
        if (tapChangeFolder) {
            first.get().findViewById(R.id.extUpSelectFolder).performClick();
        }
        // Peeked, not taken, so openPicker can still take the request; its intent is kept to route
        // the picker's result to the second screen.
        ShadowActivity.IntentForResult request = shadowOf(first.get()).peekNextStartedActivityForResult();
        FolderBrowserActivity picker = SignedInBrowser.openPicker(first.get(), path);
        picker.findViewById(R.id.folderBrowserChooseFolder).performClick();
        Bundle saved = new Bundle();
        // The first screen is saved and destroyed before any result arrives, as when a screen is
        // turned with the picker on top.
        first.pause().saveInstanceState(saved).stop().destroy();
        // The same share intent and saved state rebuild the screen up to post-create; the result
        // is delivered before resume, the order Android uses for a recreated activity.
        ActivityController<ExternalUploadActivity> second = Robolectric.buildActivity(ExternalUploadActivity.class, share)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        shadowOf(second.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return second.resume().get();
    }

    @Test
    public void fileSharedWithoutStoragePermissionUploadsOnceGranted() throws Exception {
        mBrowser = AppDriver.signIn(mPortal);
        // Shared as a plain file URI while the storage permission is denied.
        File shared = new File(mApp.getCacheDir(), "granted.txt");
        Files.write(shared.toPath(), "granted".getBytes(StandardCharsets.UTF_8));
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ExternalUploadActivity screen = Robolectric.buildActivity(ExternalUploadActivity.class, send).setup().get();
        // With the permission denied, tapping upload must ask for it and leave the screen open.
        screen.findViewById(R.id.extUpUpload).performClick();
        assertFalse("the screen waits for the answer", screen.isFinishing());
        // Granted first so the app's own permission checks pass, then the request is answered with
        // its own request code.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        runStartedServices();
        waitForOnStub("My Files/granted.txt", "granted");
    }

    @Test
    public void cancelThroughServiceStopsTheUpload() throws Exception {
        mBrowser = AppDriver.signIn(mPortal);
        // Holds every read of the slow content until counted down, so the upload stays active
        // while it is cancelled.
        CountDownLatch release = new CountDownLatch(1);
        Uri slow = Uri.parse("content://com.example.documents/document/slow.txt");
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(slow, () -> new HeldStream(release));
        UploadManager uploads = mapper().getValueForKey(UploadManager.class);

        mApp.startService(FileTransferService.buildUploadIntent(mApp, slow.toString(), "My Files/slow.txt"));
        runStartedServices();
        // The manager gives null, not an empty list, while nothing is active, so non-null means
        // the upload has begun.
        waitFor("the upload to run", () -> uploads.getActiveUploads() != null);
        int uploadId = uploads.getActiveUploads().get(0).uploadId;
        int toasts = ShadowToast.shownToastCount();
        mApp.startService(FileTransferService.buildCancelUploadIntent(mApp, uploadId));
        runStartedServices();
        assertEquals("no \"upload started\" for a cancel", toasts, ShadowToast.shownToastCount());

        waitFor("the upload to stop", () -> uploads.getActiveUploads() == null);
        // Released only after the upload stopped, so a read still waiting could go on; the checks
        // below show nothing was kept, failed or written anyway.
        release.countDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(uploads.getFailedUploads());
        assertNull(uploads.getRecentUploads());
        assertFalse(mPortal.userFile("My Files/slow.txt").exists());
    }

    @Test
    public void retryThroughServiceUploadsWhatFailed() throws Exception {
        mBrowser = AppDriver.signIn(mPortal);
        Uri document = serve("content://com.example.documents/document/later.txt", "later");
        UploadManager uploads = mapper().getValueForKey(UploadManager.class);

        mPortal.stop();
        mApp.startService(FileTransferService.buildUploadIntent(mApp, document.toString(), "My Files/later.txt"));
        runStartedServices();
        waitFor("the upload to fail", () -> uploads.getFailedUploads() != null);

        // Restarted on the same port and data folder, so the certificate accepted at sign-in still
        // matches.
        mPortal.restart();
        // Retry names the failed upload by id; once it succeeds, the failed list must be empty
        // again.
        mApp.startService(FileTransferService.buildRetryUploadIntent(mApp, uploads.getFailedUploads().get(0).uploadId));
        runStartedServices();
        waitForOnStub("My Files/later.txt", "later");
        assertNull(uploads.getFailedUploads());
    }

    private Mapper mapper() {
        return ((MelterioApplication) mApp).getMapper();
    }

    /** Content that holds back its 64 KB until released, as a slow source would; a cancel interrupts it. */
    private static class HeldStream extends InputStream {
        private final CountDownLatch mRelease;
        private int mLeft = 64 * 1024;

        HeldStream(CountDownLatch release) {
            mRelease = release;
        }

        @Override
        public int available() {
            // Reports all remaining bytes as ready, though each read still blocks on the latch.
            return mLeft;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0];
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            try {
                // Every read waits; an interrupt, such as from a cancel, turns into
                // InterruptedIOException so the reader sees an I/O failure.
                mRelease.await();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            if (mLeft == 0) {
                return -1;
            }
            // At most what remains: an 8192-byte buffer with 65,536 left gets 8192, and after
            // eight such reads the ninth returns -1.
            int count = Math.min(length, mLeft);
            Arrays.fill(buffer, offset, offset + count, (byte) 'x');
            mLeft -= count;
            return count;
        }
    }

    /**
     * Android gives an app targeting SDK 28 a media store URI for the camera's file URI; here the
     * "media store" answers with the file itself, which the camera then writes.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever method is called, answers with a file URI for the path passed as arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A gallery whose rows give a file's name but not its size. */
    public static class Gallery extends MediaScanner {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor names = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            names.addRow(new Object[]{uri.getLastPathSegment()});
            return names;
        }
    }

    /** Opens the create sheet with the browser's "new" button and taps one of its entries. */
    private void createMenuItem(int id) {
        mBrowser.findViewById(R.id.fileBrowserNew).performClick();
        // Waits until the sheet is added and its dialog already holds the entry, then taps that
        // entry.
        waitFor("the create sheet", () -> createSheet() != null && createSheet().getDialog().findViewById(id) != null);
        createSheet().getDialog().findViewById(id).performClick();
    }

    private DialogFragment createSheet() {
        return (DialogFragment) mBrowser.getSupportFragmentManager().findFragmentByTag(BottomDialog.class.getName());
    }

    /** A content URI the device's content resolver serves, as a document provider would. */
    static Uri serve(String uri, String content) {
        Uri contentUri = Uri.parse(uri);
        // Each open gets a new stream over the same bytes, so the content can be read more than
        // once, as a retry does.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(contentUri,
                () -> new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return contentUri;
    }

    /** Android would deliver the app's startService calls to FileTransferService; here the test does. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (mService == null) {
                mService = Robolectric.buildService(FileTransferService.class, intent).create();
            }
            // Each intent is delivered as its own command, with flags 0 and start id 1: two queued
            // intents create the service once and start it twice.
            mService.withIntent(intent).startCommand(0, 1);
        }
    }

    private void waitForOnStub(String path, String content) {
        // read gives null while the file is missing or unreadable, which never equals the text, so
        // the wait keeps polling.
        waitFor(path + " on the stub", () -> content.equals(mPortal.read(path)));
    }
}
