package com.melterio.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.OfflineStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The files marked available offline, with their download status, kept in SharedPreferences. Their
 * content lives in the cloud file system under the decoded href. Callers pass the encoded href or
 * the decoded path as they have it: both find the same entry, which is keyed by the decoded href.
 * Listeners hear of every change on the main thread.
 */
public class SharedPreferencesOfflineAccessStorage implements OfflineStorage {

    public static class OfflineItemInfo implements Serializable {
        public enum Status {DOWNLOADING, UPDATING, UPDATED, FAILED_DOWNLOAD, FAILED_UPDATE}

        public Status status;
        public ItemInfo itemInfo;
    }

    public interface OfflineFilesListener {
        void onOfflineFilesChanged();
    }

    public SharedPreferencesOfflineAccessStorage(Context context, FileSystemManager fileSystemManager) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mCloudFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID);
    }

    /** Loads the stored entries. */
    public synchronized void init(Mapper mapper) {
        mItems.clear();
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            OfflineItemInfo info = fromString(String.valueOf(entry.getValue()));
            if (info != null) {
                mItems.put(entry.getKey(), info);
            }
        }
    }

    /** Adds (or replaces) the entry as DOWNLOADING. */
    public void putItemInfo(String href, ItemInfo itemInfo) {
        OfflineItemInfo info = new OfflineItemInfo();
        info.status = OfflineItemInfo.Status.DOWNLOADING;
        info.itemInfo = itemInfo;
        synchronized (this) {
            mItems.put(key(href), info);
            save(key(href));
        }
        notifyListeners();
    }

    /** Forgets the entry; its local copy stays in the cloud file system. */
    public void removeItemInfo(String href) {
        synchronized (this) {
            mItems.remove(key(href));
            mPreferences.edit().remove(key(href)).apply();
        }
        notifyListeners();
    }

    @Override
    public void removeItemInfoAndDelete(String href) {
        removeItemInfo(href);
        mCloudFileSystem.delete(key(href));
    }

    public synchronized boolean hasHref(String href) {
        return mItems.containsKey(key(href));
    }

    /** null when the href is not offline. */
    public synchronized OfflineItemInfo getOfflineItemInfoForHref(String href) {
        return mItems.get(key(href));
    }

    /** The stored object itself, so changes to it are kept by the next update; null when the href is not offline. */
    public synchronized ItemInfo getItemInfoForHref(String href) {
        OfflineItemInfo info = mItems.get(key(href));
        return info != null ? info.itemInfo : null;
    }

    /** Every entry, in no set order. */
    public synchronized List<OfflineItemInfo> getOfflineItems() {
        return new ArrayList<>(mItems.values());
    }

    /** A size above 0 becomes the item's size. An href that is no longer offline is ignored. */
    public void updateFileStatus(String href, OfflineItemInfo.Status status, long size) {
        synchronized (this) {
            OfflineItemInfo info = mItems.get(key(href));
            if (info == null) {
                return;
            }
            info.status = status;
            if (size > 0) {
                info.itemInfo.size = size;
            }
            save(key(href));
        }
        notifyListeners();
    }

    /** Keeps the status of a running download; the byte counts are not kept. */
    public void updateFileDownloadProgress(String href, Long total, Long read, OfflineItemInfo.Status status) {
        synchronized (this) {
            OfflineItemInfo info = mItems.get(key(href));
            if (info == null) {
                return;
            }
            if (info.status != status) {
                info.status = status;
                save(key(href));
            }
        }
        notifyListeners();
    }

    /** Tells the listeners that the href's file is gone. */
    public void notifyFileRemoved(String href) {
        notifyListeners();
    }

    public void registerListener(OfflineFilesListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(OfflineFilesListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OfflineFilesListener listener : mListeners) {
                    listener.onOfflineFilesChanged();
                }
            }
        });
    }

    private static String key(String href) {
        return StringUtils.decodeString(href);
    }

    private void save(String key) {
        mPreferences.edit().putString(key, toString(mItems.get(key))).apply();
    }

    private static String toString(OfflineItemInfo info) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(info);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static OfflineItemInfo fromString(String stored) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            return (OfflineItemInfo) in.readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            Logger.log(Log.WARN, "OfflineAccessStorage", "Dropping unreadable entry " + e);
            return null;
        }
    }

    private static final String PREFERENCES_NAME = "offlineAccess";

    private final SharedPreferences mPreferences;
    private final FileSystem mCloudFileSystem;
    private final Map<String, OfflineItemInfo> mItems = new LinkedHashMap<>();
    private final List<OfflineFilesListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
}
