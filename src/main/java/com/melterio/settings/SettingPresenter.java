/*
 * Builds the strings shown on the settings screen. Every getter asks the mapper for the current
 * UserParamsStorage or Device, or reads the default SharedPreferences, at call time, so repeated
 * calls reflect values stored in between. Missing values become empty strings rather than null.
 */
package com.melterio.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.pluginsInterfaces.Device;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.kp.vbox.R;

/**
 * The texts of the settings screen, read from the stored account data, the device and the
 * passcode preference each time they are asked for.
 */
public class SettingPresenter {

    private final Context mContext;
    private final Mapper mMapper;

    public SettingPresenter(Context appContext, Mapper mapper) {
        mContext = appContext;
        mMapper = mapper;
    }

    /**
     * Joins first and last name with one space only when both parts are present. First "F" with
     * last null gives "F"; first null with last "L" gives "L" with no leading space; both null
     * give an empty string.
     */
    public String getUserName() {
        UserParamsStorage userParamsStorage = getUserParamsStorage();
        StringBuilder name = new StringBuilder();
        if (userParamsStorage.getUserFirstName() != null) {
            name.append(userParamsStorage.getUserFirstName());
        }
        if (userParamsStorage.getUserLastName() != null) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(userParamsStorage.getUserLastName());
        }
        return name.toString();
    }

    public String getUserEmail() {
        return textOrEmpty(getUserParamsStorage().getUserEmail());
    }

    public String getServerAddress() {
        return textOrEmpty(getUserParamsStorage().getServerAddress());
    }

    public String getAppVersion() {
        Device device = mMapper.getValueForKey(Device.class);
        return textOrEmpty(device.getAppVersion());
    }

    /**
     * "<used> of <quota>", for example "1.5 KB of 10.0 GB"; only the used size when no quota is known.
     */
    public String getStorageUsage() {
        UserParamsStorage userParamsStorage = getUserParamsStorage();
        Long used = userParamsStorage.getFoldersSize();
        Long quota = userParamsStorage.getStorageQuota();
        // A missing used size counts as 0 bytes, so the text still starts with a formatted zero
        // size.
        String usage = FileBrowserPresenter.bytesToTextUnits(used != null ? used : 0L);
        // A quota of 0 or below is treated like no quota, so only the used size is shown.
        if (quota != null && quota > 0) {
            usage += " " + mContext.getString(R.string.of) + " " + FileBrowserPresenter.bytesToTextUnits(quota);
        }
        return usage;
    }

    public String getPasscodeMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored value the passcode counts as off.
        boolean requirePasscode = preferences.getBoolean(mContext.getString(R.string.settingsRequirePasscodeKey), false);
        return mContext.getString(requirePasscode ? R.string.settingsPasscodeOn : R.string.settingsPasscodeOff);
    }

    private UserParamsStorage getUserParamsStorage() {
        return mMapper.getValueForKey(UserParamsStorage.class);
    }

    private static String textOrEmpty(String text) {
        return (text != null) ? text : "";
    }
}
