/*
 * Persists the signed-in account's settings. Each getter reads straight from the preferences file,
 * so a store method's value is seen by the next read at once, while apply() writes it to disk
 * later in the background. Missing values come back as null for objects and as fixed defaults for
 * primitives. clearStorage resets all of them and deletes the two files in the user data file
 * system.
 */
package com.melterio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.melterio.basic.EpicException;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Scalars live in a private SharedPreferences file; the avatar and the folder cache are files of
 * the user data file system, encrypted like the cloud files. Everything works from construction,
 * so the passcode counter can be read before init.
 */
public class SharedPreferencesUserParamsStorage implements UserParamsStorage {

    /**
     * Only looks up the preferences file and the user data file system; nothing is read yet.
     */
    public SharedPreferencesUserParamsStorage(Context context, FileSystemManager fileSystemManager) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mUserDataFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.USER_DATA_FILE_SYSTEM_ID);
    }

    @Override
    public void init() {
        // Nothing is loaded ahead: every getter reads the stored value when called.
    }

    @Override
    public String getServerAddress() {
        // null until an address has been stored; the same holds for every String getter here.
        return mPreferences.getString(SERVER_ADDRESS, null);
    }

    @Override
    public String getUsername() {
        return mPreferences.getString(USERNAME, null);
    }

    @Override
    public String getHomeFolder() {
        return mPreferences.getString(HOME_FOLDER, null);
    }

    @Override
    public String getSharedWithMeFolderHref() {
        return mPreferences.getString(SHARED_WITH_ME_FOLDER, null);
    }

    @Override
    public String getLastVersion() {
        return mPreferences.getString(LAST_VERSION, null);
    }

    @Override
    public String getDeviceId() {
        return mPreferences.getString(DEVICE_ID, null);
    }

    @Override
    public String getSharedSecret() {
        return mPreferences.getString(SHARED_SECRET, null);
    }

    @Override
    public Set<String> getRecentSearches() {
        // Returns a copy because callers must not modify the set SharedPreferences hands out; with
        // nothing stored the result is an empty set.
        return new HashSet<>(mPreferences.getStringSet(RECENT_SEARCHES, new HashSet<String>()));
    }

    @Override
    public Long getStorageQuota() {
        // contains is checked first so a missing quota gives null while a stored 0 gives 0;
        // getLong alone could not tell them apart.
        return mPreferences.contains(STORAGE_QUOTA) ? mPreferences.getLong(STORAGE_QUOTA, 0) : null;
    }

    @Override
    public Long getFoldersSize() {
        // Same absent-versus-zero rule as the quota; SettingPresenter shows null as 0 bytes.
        return mPreferences.contains(FOLDERS_SIZE) ? mPreferences.getLong(FOLDERS_SIZE, 0) : null;
    }

    @Override
    public String getUserEmail() {
        return mPreferences.getString(USER_EMAIL, null);
    }

    @Override
    public String getUserFirstName() {
        return mPreferences.getString(USER_FIRST_NAME, null);
    }

    @Override
    public String getUserLastName() {
        return mPreferences.getString(USER_LAST_NAME, null);
    }

    @Override
    public int getInviteLifetime() {
        // 0 when never stored, as for the invitation validity below.
        return mPreferences.getInt(INVITE_LIFETIME, 0);
    }

    @Override
    public int getInvitationMaxValidityDuration() {
        return mPreferences.getInt(INVITATION_MAX_VALIDITY, 0);
    }

    @Override
    public String getAllowedThumbprint() {
        return mPreferences.getString(ALLOWED_THUMBPRINT, null);
    }

    /** 0 (hours) until the server's offset is known, never null. */
    @Override
    public Integer getServerTimeZoneOffset() {
        return mPreferences.getInt(SERVER_TIME_ZONE_OFFSET, 0);
    }

    @Override
    public int getSortMethod() {
        // Defaults to 0, which SortContract defines as sorting by name; with the ascending default
        // below, an account with no stored sort sorts by name, ascending.
        return mPreferences.getInt(SORT_METHOD, 0);
    }

    @Override
    public boolean getIsSortOrderAscending() {
        return mPreferences.getBoolean(SORT_ASCENDING, true);
    }

    @Override
    public int getRemainPasscodeAttempts() {
        // With no stored count the full PinCodeUtils.MAX_ATTEMPTS is returned, so a fresh install
        // or a cleared storage starts with every attempt available.
        return mPreferences.getInt(REMAIN_PASSCODE_ATTEMPTS, PinCodeUtils.MAX_ATTEMPTS);
    }

    @Override
    public String getUserRef() {
        return mPreferences.getString(USER_REF, null);
    }

    @Override
    public void storeServerAddress(String serverAddress) {
        // apply() updates the in-memory value at once and writes to disk asynchronously, so a
        // process that dies right after may lose the write; every store method here uses it.
        mPreferences.edit().putString(SERVER_ADDRESS, serverAddress).apply();
    }

    @Override
    public void storeUsername(String username) {
        mPreferences.edit().putString(USERNAME, username).apply();
    }

    @Override
    public void storeDeviceId(String deviceId) {
        mPreferences.edit().putString(DEVICE_ID, deviceId).apply();
    }

    @Override
    public void storeSharedSecret(String sharedSecret) {
        mPreferences.edit().putString(SHARED_SECRET, sharedSecret).apply();
    }

    @Override
    public void storeRecentSearches(Set<String> recentSearches) {
        // Stores a copy so later changes to the caller's set are not saved by accident; null is
        // passed through, which SharedPreferences treats as removing the key.
        mPreferences.edit().putStringSet(RECENT_SEARCHES,
                recentSearches != null ? new HashSet<>(recentSearches) : null).apply();
    }

    @Override
    public void storeServerTimeZoneOffset(Integer timeZone) {
        // null removes the key instead of storing a value, so the getter falls back to 0.
        if (timeZone == null) {
            mPreferences.edit().remove(SERVER_TIME_ZONE_OFFSET).apply();
        } else {
            mPreferences.edit().putInt(SERVER_TIME_ZONE_OFFSET, timeZone).apply();
        }
    }

    @Override
    public void storeLastVersion(String lastVersion) {
        mPreferences.edit().putString(LAST_VERSION, lastVersion).apply();
    }

    /** Wipes the account: every stored value, the avatar and the folder cache. */
    @Override
    public void clearStorage() {
        // Clears every key in this preferences file, including the passcode attempts counter and
        // the sort settings, which fall back to their defaults.
        mPreferences.edit().clear().apply();
        // Only these two named files are deleted; other files of the user data file system are not
        // touched here.
        mUserDataFileSystem.delete(AVATAR_FILE);
        mUserDataFileSystem.delete(FOLDER_CACHE_FILE);
    }

    @Override
    public void storeHomeFolder(String homeFolder) {
        mPreferences.edit().putString(HOME_FOLDER, homeFolder).apply();
    }

    @Override
    public void storeStorageQuota(Long quota) {
        // Routed through storeLong so that null removes the key and getStorageQuota then returns
        // null.
        storeLong(STORAGE_QUOTA, quota);
    }

    @Override
    public void storeFoldersSize(Long size) {
        storeLong(FOLDERS_SIZE, size);
    }

    @Override
    public void storeUserEmail(String email) {
        mPreferences.edit().putString(USER_EMAIL, email).apply();
    }

    @Override
    public void storeUserFirstName(String firstName) {
        mPreferences.edit().putString(USER_FIRST_NAME, firstName).apply();
    }

    @Override
    public void storeUserLastName(String lastName) {
        mPreferences.edit().putString(USER_LAST_NAME, lastName).apply();
    }

    /** null removes the stored avatar. */
    @Override
    public void storeAvatar(byte[] avatar) throws EpicException {
        // Deleting the file makes the exists check in getAvatar report no avatar afterwards.
        if (avatar == null) {
            mUserDataFileSystem.delete(AVATAR_FILE);
            return;
        }
        // getFileOutputStream can itself throw EpicException, which propagates unchanged; only
        // write and close failures are turned into CANT_WRITE_TO_LOCAL_FILE_SYSTEM.
        OutputStream out = mUserDataFileSystem.getFileOutputStream(AVATAR_FILE);
        try {
            out.write(avatar);
            out.close();
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM, e.toString());
        }
    }

    /** null when no avatar is stored. */
    @Override
    public byte[] getAvatar() throws EpicException {
        // The exists check makes a missing avatar return null instead of throwing.
        if (!mUserDataFileSystem.exists(AVATAR_FILE)) {
            return null;
        }
        InputStream in = mUserDataFileSystem.getFileInputStream(AVATAR_FILE);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1, collecting the whole file in memory
            // before returning it.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Any read or close failure is reported as FILE_NOT_FOUND with the exception text.
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND, e.toString());
        }
    }

    @Override
    public void storeInviteLifetime(int inviteLifetime) {
        mPreferences.edit().putInt(INVITE_LIFETIME, inviteLifetime).apply();
    }

    @Override
    public void storeInvitationMaxValidityDuration(int maxValidity) {
        mPreferences.edit().putInt(INVITATION_MAX_VALIDITY, maxValidity).apply();
    }

    @Override
    public void storeAllowedThumbprint(String thumbprint) {
        mPreferences.edit().putString(ALLOWED_THUMBPRINT, thumbprint).apply();
    }

    @Override
    public void storeSortMethod(int sortMethod) {
        mPreferences.edit().putInt(SORT_METHOD, sortMethod).apply();
    }

    @Override
    public void storeIsSortOrderAscending(boolean isSortAscending) {
        mPreferences.edit().putBoolean(SORT_ASCENDING, isSortAscending).apply();
    }

    @Override
    public void storeRemainPasscodeAttempts(int remainAttempts) {
        // Once stored, this value replaces the MAX_ATTEMPTS default until clearStorage removes it.
        mPreferences.edit().putInt(REMAIN_PASSCODE_ATTEMPTS, remainAttempts).apply();
    }

    @Override
    public void storeSharedWithMeFolderHref(String sharedWithMeFolderHref) {
        mPreferences.edit().putString(SHARED_WITH_ME_FOLDER, sharedWithMeFolderHref).apply();
    }

    @Override
    public void storeUserRef(String userRef) {
        mPreferences.edit().putString(USER_REF, userRef).apply();
    }

    /** null when the cache file can't be written. */
    @Override
    public OutputStream getFolderInfoCacheOutputStream() {
        // The caller owns the returned stream and must close it.
        try {
            return mUserDataFileSystem.getFileOutputStream(FOLDER_CACHE_FILE);
        } catch (EpicException e) {
            return null;
        }
    }

    /** null when no cache was stored. */
    @Override
    public InputStream getFolderInfoCacheInputStream() {
        try {
            // Checking exists first gives null for a missing cache; an EpicException while opening
            // also gives null, so callers cannot tell the two cases apart.
            return mUserDataFileSystem.exists(FOLDER_CACHE_FILE)
                    ? mUserDataFileSystem.getFileInputStream(FOLDER_CACHE_FILE) : null;
        } catch (EpicException e) {
            return null;
        }
    }

    /**
     * Shared by the quota and folders-size setters: null removes the key so their getters return
     * null again rather than an old number.
     */
    private void storeLong(String key, Long value) {
        if (value == null) {
            mPreferences.edit().remove(key).apply();
        } else {
            mPreferences.edit().putLong(key, value).apply();
        }
    }

    /**
     * Name of the private preferences file; changing it or any key below makes earlier stored
     * values unreachable.
     */
    private static final String PREFERENCES_NAME = "userParams";
    /**
     * File names inside the user data file system.
     */
    private static final String AVATAR_FILE = "avatar";
    private static final String FOLDER_CACHE_FILE = "folderInfoCache";

    private static final String SERVER_ADDRESS = "serverAddress";
    private static final String USERNAME = "username";
    private static final String HOME_FOLDER = "homeFolder";
    private static final String SHARED_WITH_ME_FOLDER = "sharedWithMeFolderHref";
    private static final String LAST_VERSION = "lastVersion";
    private static final String DEVICE_ID = "deviceId";
    private static final String SHARED_SECRET = "sharedSecret";
    private static final String RECENT_SEARCHES = "recentSearches";
    private static final String STORAGE_QUOTA = "storageQuota";
    private static final String FOLDERS_SIZE = "foldersSize";
    private static final String USER_EMAIL = "userEmail";
    private static final String USER_FIRST_NAME = "userFirstName";
    private static final String USER_LAST_NAME = "userLastName";
    private static final String INVITE_LIFETIME = "inviteLifetime";
    private static final String INVITATION_MAX_VALIDITY = "invitationMaxValidityDuration";
    private static final String ALLOWED_THUMBPRINT = "allowedThumbprint";
    private static final String SERVER_TIME_ZONE_OFFSET = "serverTimeZoneOffset";
    private static final String SORT_METHOD = "sortMethod";
    private static final String SORT_ASCENDING = "isSortOrderAscending";
    private static final String REMAIN_PASSCODE_ATTEMPTS = "remainPasscodeAttempts";
    private static final String USER_REF = "userRef";

    private final SharedPreferences mPreferences;
    private final FileSystem mUserDataFileSystem;
}
