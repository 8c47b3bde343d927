/*
 * Reads the app's own version name from the package manager.
 */
package com.melterio.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melterio.pluginsInterfaces.VersionChangeHelper;

public class AndroidVersionChangeHelper implements VersionChangeHelper {

    public AndroidVersionChangeHelper(Context context) {
        mContext = context;
    }

    @Override
    public String getCurrentVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version instead of an exception.
            return "";
        }
    }

    private final Context mContext;
}
