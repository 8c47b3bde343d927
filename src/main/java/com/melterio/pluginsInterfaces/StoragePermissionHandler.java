/*
 * Checks whether a content path may be accessed, and asks for permission with a handler to call
 * back.
 */
package com.melterio.pluginsInterfaces;

public interface StoragePermissionHandler {
    boolean havePermission(String contentPath);

    void requestPermission(String contentPath, OnPermissionsAcquireHandler onPermissionsAcquireHandler);

    interface OnPermissionsAcquireHandler {
        void onPermissionsAcquired();
    }
}
