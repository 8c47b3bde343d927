package com.melterio.basic;

import android.util.Log;

import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.pluginsInterfaces.VersionChangeHelper;

/**
 * Records the version the app last started with, so a start after an update is told apart.
 */
public class VersionChangesHandler {

    public VersionChangesHandler(Mapper mapper, VersionChangeHelper versionChangeHelper) {
        mMapper = mapper;
        mVersionChangeHelper = versionChangeHelper;
    }

    /** Returns true when this start runs a version other than the one stored. */
    public boolean handleVersionChanges() {
        UserParamsStorage storage = mMapper.getValueForKey(UserParamsStorage.class);
        String currentVersion = mVersionChangeHelper.getCurrentVersion();
        if (currentVersion.equals(storage.getLastVersion())) {
            return false;
        }
        Logger.log(Log.INFO, "VersionChangesHandler", "Version changed from " + storage.getLastVersion() + " to " + currentVersion);
        storage.storeLastVersion(currentVersion);
        return true;
    }

    private final Mapper mMapper;
    private final VersionChangeHelper mVersionChangeHelper;
}
