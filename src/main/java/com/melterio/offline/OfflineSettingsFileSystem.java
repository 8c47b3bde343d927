/*
 * Keeps the offline update mode as an int in a preferences file of its own, with updating on any
 * network as the default when nothing is stored yet.
 */
package com.melterio.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.melterio.pluginsInterfaces.OfflineSettings;

/**
 * The offline settings, in a private preferences file of their own; they need no passcode.
 */
public class OfflineSettingsFileSystem implements OfflineSettings {

    public OfflineSettingsFileSystem(Context context) {
        mPreferences = context.getSharedPreferences("offlineSettings", Context.MODE_PRIVATE);
    }

    @Override
    public int getUpdateMode() {
        return mPreferences.getInt(UPDATE_MODE, UPDATE_ON_ANY_NETWORK);
    }

    @Override
    public void storeUpdateMode(int updateMode) {
        // apply writes to disk in the background, but a read straight after it already sees the
        // new value.
        mPreferences.edit().putInt(UPDATE_MODE, updateMode).apply();
    }

    private static final String UPDATE_MODE = "updateMode";

    private final SharedPreferences mPreferences;
}
