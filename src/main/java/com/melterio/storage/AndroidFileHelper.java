package com.melterio.storage;

import android.content.Context;

import java.io.File;

/**
 * The device folders the file systems live in.
 */
public class AndroidFileHelper {

    public AndroidFileHelper(Context context) {
        mContext = context;
    }

    /** The app's private folder. */
    public File getInternalFolder() {
        return mContext.getFilesDir();
    }

    /** The app's folder on shared storage, where other apps (the camera) can write; the private one without it. */
    public File getExternalFolder() {
        File external = mContext.getExternalFilesDir(null);
        return external != null ? external : mContext.getFilesDir();
    }

    private final Context mContext;
}
