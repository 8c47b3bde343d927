package com.melterio.offline;

import android.content.Context;

import com.melterio.pluginsInterfaces.OfflineUpdater;

/**
 * The offline files are refreshed on demand, from the offline screen's update action; this
 * updater only holds the application context it was given.
 */
public class OfflineFilesUpdater implements OfflineUpdater {

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private Context mContext;
}
