package com.melterio.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.AndroidConnectivity;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.itemInfo.ItemActionsUIFlows;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.pluginsInterfaces.OfflineUpdater;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * On each connectivity broadcast that finds a connection the stored update mode allows (any
 * network, or Wi-Fi only) while a user is signed in, asks the portal for the dates of the offline
 * files and downloads again, as the offline sheet's update does, each one changed since its local
 * copy.
 */
public class OfflineFilesUpdater implements OfflineUpdater {

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateOfflineFiles();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void updateOfflineFiles() {
        final Mapper mapper = ((MelterioApplication) mContext).getMapper();
        // The offline storage is registered once the passcode is resolved; until then nothing is updated.
        final SharedPreferencesOfflineAccessStorage offlineStorage = mapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        UserParamsStorage userParamsStorage = mapper.getValueForKey(UserParamsStorage.class);
        AndroidConnectivity connectivity = (AndroidConnectivity) mapper.getValueForKey(Connectivity.class);
        boolean wifiOnly = mapper.getValueForKey(OfflineSettings.class).getUpdateMode() == OfflineSettings.UPDATE_ON_WIFI_ONLY;
        if (offlineStorage == null || userParamsStorage.getSharedSecret() == null || !connectivity.haveInternetConnectivity()
                || (wifiOnly && !connectivity.isConnectedToWifi())) {
            return;
        }
        final ArrayList<ItemInfo> items = new ArrayList<>();
        for (OfflineItemInfo offlineItemInfo : offlineStorage.getOfflineItems()) {
            items.add(offlineItemInfo.itemInfo);
        }
        if (items.isEmpty()) {
            return;
        }
        final String userRef = userParamsStorage.getUserRef();
        // The portal's dates are its local time: shift them by the phone offset minus the portal's, in hours.
        final long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) - userParamsStorage.getServerTimeZoneOffset() * 1000L * 60 * 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> dates;
                try {
                    Session session = mapper.getValueForKey(Session.class);
                    if (null == session) {
                        session = GenSession.createSession(mapper);
                    }
                    dates = session.getFilesDates(items, userRef);
                } catch (EpicException e) {
                    Logger.log(Log.INFO, "OfflineFilesUpdater", "No files dates: " + e.getErrorCode());
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ItemActionsUIFlows updateFlows = new ItemActionsUIFlows(mapper, null);
                        for (ItemInfo itemInfo : items) {
                            // Files removed, downloading or updating meanwhile are left alone.
                            OfflineItemInfo offlineItemInfo = offlineStorage.getOfflineItemInfoForHref(itemInfo.href);
                            if (offlineItemInfo != null && (offlineItemInfo.status == OfflineItemInfo.Status.UPDATED
                                    || offlineItemInfo.status == OfflineItemInfo.Status.FAILED_UPDATE)
                                    && isNewer(dates.get(StringUtils.decodeString(itemInfo.href)), offset, offlineItemInfo.itemInfo.lastModified)) {
                                updateFlows.updateOfflineFile(offlineItemInfo.itemInfo, mContext);
                            }
                        }
                    }
                });
            }
        }, "OfflineFilesUpdater").start();
    }

    /** True when the portal's date (local "yyyy-MM-dd'T'HH:mm:ss"), shifted by offset ms, is after the local copy's; a file the portal has not (null) is not. */
    private static boolean isNewer(String portalDate, long offset, Date localDate) {
        if (portalDate == null) {
            return false;
        }
        try {
            return localDate == null || new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(portalDate).getTime() + offset > localDate.getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    private Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
}
