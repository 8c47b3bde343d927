/*
 * Stores per-user settings and session data as getter and store pairs, plus clearStorage and two
 * streams for a folder-info cache. The interface's own comment marks init as the first call.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public interface UserParamsStorage {
	// First call
	void init();

	// Storage defaults
	String getServerAddress();

	/**
	 * Each getter here has a matching store method below, except getRemainPasscodeAttempts's pair
	 * storeRemainPasscodeAttempts, listed under another name order.
	 */
	String getUsername();

	String getHomeFolder();

	String getSharedWithMeFolderHref();

	String getLastVersion();

	String getDeviceId();

	String getSharedSecret();

	Set<String> getRecentSearches();

	/**
	 * Boxed Long, so an implementation may return null; the same holds for getFoldersSize and
	 * getServerTimeZoneOffset.
	 */
	Long getStorageQuota();

	Long getFoldersSize();

	String getUserEmail();

	String getUserFirstName();

	String getUserLastName();

	int getInviteLifetime();

	int getInvitationMaxValidityDuration();

	String getAllowedThumbprint();

	Integer getServerTimeZoneOffset();

	int getSortMethod();

	boolean getIsSortOrderAscending();

	int getRemainPasscodeAttempts();

	String getUserRef();


	// Storage setters
	void storeServerAddress(String serverAddress);

	void storeUsername(String username);

	void storeDeviceId(String deviceId);

	void storeSharedSecret(String sharedSecret);

	void storeRecentSearches(Set<String> recentSearches);

	void storeServerTimeZoneOffset(Integer timeZone);

	void storeLastVersion(String lastVersion);

	/**
	 * Clears stored values as one operation, next to the per-field store methods.
	 */
	void clearStorage();

	void storeHomeFolder(String homeFolder);

	void storeStorageQuota(Long quota);

	void storeFoldersSize(Long size);

	void storeUserEmail(String email);

	void storeUserFirstName(String firstName);

	void storeUserLastName(String lastName);

	/**
	 * Avatar storage is one of only two members here that declares EpicException.
	 */
	void storeAvatar(byte[] avatar) throws EpicException;

	public byte[] getAvatar()throws EpicException;

	void storeInviteLifetime(int inviteLifetime);

	void storeInvitationMaxValidityDuration(int maxValidity);

	void storeAllowedThumbprint(String thumbprint);

	void storeSortMethod(int sortMethod);

	void storeIsSortOrderAscending(boolean isSortAscending);

	void storeRemainPasscodeAttempts(int remainAttempts);

	void storeSharedWithMeFolderHref(String sharedWithMeFolderHref);

	public void storeUserRef(final String userRef);


	// Folder Info Cache
	OutputStream getFolderInfoCacheOutputStream();

	/**
	 * Read side of the folder-info cache; getFolderInfoCacheOutputStream is the write side.
	 */
	InputStream getFolderInfoCacheInputStream();
}
