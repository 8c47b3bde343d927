/*
 * Decides whether shared content needs the external storage read permission and asks for it at run
 * time. havePermission is true for content URIs, below API 23 where the permission comes with the
 * install, or when the permission is already granted. requestPermission stores the caller's
 * callback and asks the system. The hosting activity's onRequestPermissionsResult then calls
 * onPermissionAcquired to run that callback, so each instance serves one pending request.
 */
package com.melterio.upload.externalUpload;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.melterio.core.MelterioActivity;
import com.melterio.pluginsInterfaces.StoragePermissionHandler;
import com.kp.vbox.R;

public class MelterioStoragePermissionHandler implements StoragePermissionHandler {
    /**
     * The hosting activity matches this code in onRequestPermissionsResult.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
    private final MelterioActivity mMelterioActivity;
    /**
     * Set by requestPermission. onPermissionAcquired must only run after that call has stored a
     * handler.
     */
    private StoragePermissionHandler.OnPermissionsAcquireHandler mOnPermissionsAcquireHandler;

    public MelterioStoragePermissionHandler(MelterioActivity melterioActivity) {
        mMelterioActivity = melterioActivity;
    }

    @Override
    public boolean havePermission(String contentPath) {
        return isNotFileContent(contentPath) ||
                isAcquiredPermissionDuringInstallTime() || isHaveRunTimePermission();
    }


    @Override
    public void requestPermission(String contentPath, OnPermissionsAcquireHandler onPermissionsAcquireHandler) {
        // The rationale appears as a toast only when the system asks for one. The permission
        // request is made either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                mMelterioActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            String rationale = mMelterioActivity.getString(R.string.storagePermissionRationale);
            mMelterioActivity.showToastMessage(rationale);
        }

        mOnPermissionsAcquireHandler = onPermissionsAcquireHandler;
        ActivityCompat.requestPermissions(mMelterioActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                STORAGE_PERMISSION_REQUEST_CODE);

    }

    public void onPermissionAcquired() {
        mOnPermissionsAcquireHandler.onPermissionsAcquired();
    }

    /**
     * Asks the system whether the permission is currently granted.
     */
    private boolean isHaveRunTimePermission() {
        int permissionCheck =
                ContextCompat.checkSelfPermission(mMelterioActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;

    }

    private boolean isAcquiredPermissionDuringInstallTime() {
        // Below API 23 permissions are granted at install time, so no run-time check is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    // Content provider URIs are not plain files and need no storage permission.
    private boolean isNotFileContent(String contentPath) {
        return contentPath.startsWith("content://");
    }


}
