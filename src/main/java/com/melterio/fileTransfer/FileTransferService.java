/*
 * Android service that starts uploads from intents and runs downloads for clients bound in the
 * same process. The static builders encode a request as extras: a content path and a direction for
 * a new transfer, or an upload id and an action to cancel or retry one. onStartCommand acts only
 * on the upload direction. Downloads are started, listened to and stopped through the bound
 * service, which hands each call to a FileTransferFlows created in onCreate. That object calls
 * stopService when its last download ends.
 */
package com.melterio.fileTransfer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.Mapper;
import com.melterio.core.application.MelterioApplication;
import com.kp.vbox.R;

public class FileTransferService extends Service implements FileTransferFlows.ServiceActionHandler {

    private IBinder mBinder;

    private Mapper mMapper;

    private FileTransferFlows mFileTransferFlows;

    /**
     * Extra keys and values shared by the builders and onStartCommand; DIRECTION and ACTION are
     * read with defaults of 0 and -1, which match no branch.
     */
    private static final String ACTION = "action";
    private static final int CANCEL_UPLOAD_ACTION = 0;
    private static final int RETRY_UPLOAD_ACTION = 1;

    private static final String UPLOAD_ID = "uploadId";
    private static final String CONTENT_PATH = "href";
    private static final String TARGET_PATH = "targetPath";

    private static final int UPLOAD_DIRECTION = 2;
    private static final int DOWNLOAD_DIRECTION = 1;
    private static final int UNKNOWN_DIRECTION = 0;
    private static final String DIRECTION = "direction";

    /**
     * onStartCommand reads this intent's direction but takes no action for downloads, so they run
     * only through startDownloadFile on the bound service.
     */
    public static Intent buildDownloadIntent(Context context, String contentPath) {
        Intent intent = new Intent(context, FileTransferService.class);
        intent.putExtra(CONTENT_PATH, contentPath);
        intent.putExtra(DIRECTION, DOWNLOAD_DIRECTION);
        return intent;
    }

    public static Intent buildUploadIntent(Context context, String contentPath, String targetPath) {
        Intent intent = new Intent(context, FileTransferService.class);
        intent.putExtra(CONTENT_PATH, contentPath);
        intent.putExtra(TARGET_PATH, targetPath);
        intent.putExtra(DIRECTION, UPLOAD_DIRECTION);
        return intent;
    }

    public static Intent buildCancelUploadIntent(Context context, int uploadId) {
        return getExistUploadActionIntent(context, uploadId, CANCEL_UPLOAD_ACTION);
    }

    @NonNull
    private static Intent getExistUploadActionIntent(Context context, int uploadId, int action) {
        Intent intent = new Intent(context, FileTransferService.class);
        intent.putExtra(UPLOAD_ID, uploadId);
        intent.putExtra(DIRECTION, UPLOAD_DIRECTION);
        intent.putExtra(ACTION, action);
        return intent;
    }

    public static Intent buildRetryUploadIntent(Context context, int uploadId) {
        return getExistUploadActionIntent(context, uploadId, RETRY_UPLOAD_ACTION);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new LocalBinder();
        MelterioApplication melterioApplication = (MelterioApplication) getApplication();

        // The flows object is built last because its constructor reads the download and upload
        // managers out of the mapper obtained here.
        melterioApplication.initBackend();
        mMapper = melterioApplication.getMapper();

        mFileTransferFlows = new FileTransferFlows(mMapper, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String contentPath = intent.getStringExtra(CONTENT_PATH);
            int direction = intent.getIntExtra(DIRECTION, UNKNOWN_DIRECTION);
            if(UPLOAD_DIRECTION == direction) {
                // Only a new upload carries a content path; cancel and retry are not "started" uploads.
                if (contentPath != null) {
                    String uploadHasStartMsg = getResources().getString(R.string.uploadWasStartedMessage);
                    Toast.makeText(getApplicationContext(), uploadHasStartMsg, Toast.LENGTH_LONG).show();
                }
                handleUploadCommand(intent, contentPath);
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void stopService() {
        // Called by FileTransferFlows once no download remains in its map.
        stopSelf();
    }

    public void startDownloadFile(String contentPath) {
        mFileTransferFlows.startDownloadFile(contentPath);
    }

    public void registerDownloadListener(String href, DownloadManager.DownloadListener downloadListener) {
        mFileTransferFlows.registerDownloadListener(href, downloadListener);
    }

    public void stopDownloadFile(String href) {
        mFileTransferFlows.stopDownloadFile(href);
    }

    private void handleUploadCommand(Intent intent, String contentPath) {
        if (contentPath != null) {
            String targetPath = intent.getStringExtra(TARGET_PATH);
            mFileTransferFlows.startUploadFile(contentPath, targetPath);
        } else {
            // A missing id is passed on as -1, and a missing action matches neither branch, so
            // such an intent does nothing.
            int uploadId = intent.getIntExtra(UPLOAD_ID, -1);
            int action = intent.getIntExtra(ACTION, -1);
            if (action == CANCEL_UPLOAD_ACTION) {
                mFileTransferFlows.stopUploadFile(uploadId);
            } else if (RETRY_UPLOAD_ACTION == action) {
                mFileTransferFlows.retryUploadFile(uploadId);
            }
        }
    }

    /**
     * A client in the same process can cast the returned IBinder to this class and call getService
     * to reach the download methods; registerDownloadListener only takes effect after
     * startDownloadFile for the same href.
     */
    public class LocalBinder extends Binder {
        public FileTransferService getService() {
            return FileTransferService.this;
        }
    }

}
