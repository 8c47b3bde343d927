/*
 * Links the open-in flow to the file transfer service and to the cloud file system.
 * startDownloadFile and stopDownloadFile each bind to the service, pass on one call and unbind at
 * once. getShareableFile then copies a downloaded path into a cache file.
 */
package com.melterio.openIn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileTransfer.FileTransferService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads through FileTransferService, so a download goes on when the screen that asked for it
 * goes away, and copies a downloaded file out of the encrypted cloud file system into the cache
 * folder, where another app can read it through the FileProvider.
 */
public class OpenInDownloadHandler {

    public OpenInDownloadHandler(Context context) {
        // The application context outlives the screen that asked, and getShareableFile casts it to
        // MelterioApplication.
        mContext = context.getApplicationContext();
    }

    public void startDownloadFile(final String href, final DownloadManager.DownloadListener downloadListener) {
        // Starting the service before binding keeps it running after the unbind below, so the
        // download continues.
        mContext.startService(new Intent(mContext, FileTransferService.class));
        mContext.bindService(new Intent(mContext, FileTransferService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                FileTransferService service = ((FileTransferService.LocalBinder) binder).getService();
                service.startDownloadFile(href);
                service.registerDownloadListener(href, downloadListener);
                // The connection lasts only for these two calls; the listener stays registered
                // with the service under this href.
                mContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public void stopDownloadFile(final String href) {
        // There is no startService here; with BIND_AUTO_CREATE the bind creates the service if it
        // is not running, only to pass on the stop.
        mContext.bindService(new Intent(mContext, FileTransferService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ((FileTransferService.LocalBinder) binder).getService().stopDownloadFile(href);
                mContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** Returns a plain copy of the downloaded file, or null when it can't be made. */
    public File getShareableFile(String downloadedFilePath) {
        Mapper mapper = ((MelterioApplication) mContext).getMapper();
        FileSystem cloudFileSystem = mapper.getValueForKey(FileSystemManager.class).getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
        // Every copy goes to this one cache folder, and a file of the same name from an earlier
        // open is overwritten. If the folder can't be made, the stream fails below and the result
        // is null.
        File folder = new File(mContext.getCacheDir(), "openIn");
        folder.mkdirs();
        File file = new File(folder, StringUtils.hrefToFileName(downloadedFilePath));
        // Both streams are closed when the block ends, on success or failure.
        try (InputStream in = cloudFileSystem.getFileInputStream(downloadedFilePath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | EpicException e) {
            // On any read or write failure the result is null; OpenInFlows treats null as no file
            // to open.
            return null;
        }
        return file;
    }

    private final Context mContext;
}
