package com.melterio.core.application;

import android.app.Application;

import com.melterio.MELTERIOMobile.BuildConfig;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.initializer.MainAppInitializer;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

/**
 * Holds the app's Mapper. The services that need no passcode are wired at start; the rest once
 * the passcode is resolved, through initBackend.
 */
public class MelterioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        mMapper = new MainAppInitializer().coreInit(this, isAuthorized());
    }

    /** Runs the second phase once; screens and the transfer service may all ask for it. */
    public synchronized void initBackend() {
        if (!mBackendInitialized) {
            new MainAppInitializer().afterPinCodeResolvedInit(this, mMapper);
            mBackendInitialized = true;
        }
    }

    /**
     * Forgets the account: its stored values, its offline files, every local copy of cloud files
     * and its session. The backend is started first, so the offline files are found even before
     * the passcode is given.
     */
    public void forgetAccount() {
        initBackend();
        SharedPreferencesOfflineAccessStorage offlineStorage = mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        for (SharedPreferencesOfflineAccessStorage.OfflineItemInfo offlineItemInfo : offlineStorage.getOfflineItems()) {
            offlineStorage.removeItemInfo(offlineItemInfo.itemInfo.href);
        }
        mMapper.getValueForKey(UserParamsStorage.class).clearStorage();
        mMapper.getValueForKey(FileSystemManager.class).getFileSystemById(FileSystemManager.CLOUD_FILE_SYSTEM_ID).delete("");
        mMapper.addValueForKey(Session.class, null);
        mMapper.addValueForKey(Server.class, null);
    }

    public Mapper getMapper() {
        return mMapper;
    }

    /** Only the container-managed flavours wait for an authorisation; this one has none. */
    public static boolean isAuthorized() {
        return "melterio".equals(BuildConfig.FLAVOR_mdm);
    }

    public boolean isPinCodeValidated() {
        return mPinCodeValidated;
    }

    public void setPinCodeValidated(boolean pinCodeValidated) {
        mPinCodeValidated = pinCodeValidated;
    }

    private Mapper mMapper;
    private boolean mBackendInitialized;
    private boolean mPinCodeValidated;
}
