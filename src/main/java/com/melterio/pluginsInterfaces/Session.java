/*
 * Defines what an authenticated session offers. It covers the auth token, folder and home-folder
 * fetches, upload, folder and file creation, and download with progress reporting. Copy, move,
 * rename and delete return FileManagerBackgroundTask handles, which getBackgroundTask can look up
 * again by server and id. It also covers public links, session info, passphrase validation and
 * file dates. FetchFolderParams bundles the fetch arguments, and FolderChangeListener receives
 * folder results or EpicException failures.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.rename.RenameResourceParam;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface Session {
    /**
     * Result type of downloadFile; OK is its only constant.
     */
    enum DownloadRes {
        OK("ok");

        private String stringValue;

        private DownloadRes(String toString) {
            stringValue = toString;
        }

        /**
         * Returns the stored "ok" text rather than the constant name "OK".
         */
        @Override
        public String toString() {
            return stringValue;
        }

    }

    /**
     * Receives a folder either in onChangedFolderInfo or, on failure, as an EpicException in
     * onChangedFolderException.
     */
    interface FolderChangeListener {

        void onChangedFolderInfo(FolderInfo folder);

        void onChangedFolderException(EpicException ex);
    }

    /**
     * Mutable bag of public fields passed to fetchFolder; init fills most of them and returns
     * this, so it chains as new FetchFolderParams().init(...).
     */
    class FetchFolderParams {
        public String path;
        public Integer startIndex;
        public Integer numberOfItemsToFetch;
        public String passphrase;
        public boolean shouldForceSend;
        public String folderType;
        public int sortMethod;
        public boolean sortAscending;
        public String searchQuery;
        public Mapper mapper;

        /**
         * Takes no passphrase, folder type or search query; callers needing those must assign the
         * fields after init.
         */
        public FetchFolderParams init(
                final String path,
                final Integer startIndex,
                final Integer numberOfItemsToFetch,
                final boolean shouldForceSend,
                final int sortMethod,
                final boolean sortAscending,
                final Mapper mapper) {

            this.path = path;
            this.startIndex = startIndex;
            this.numberOfItemsToFetch = numberOfItemsToFetch;
            this.shouldForceSend = shouldForceSend;
            this.sortMethod = sortMethod;
            this.sortAscending = sortAscending;
            // Resets the passphrase on every init, so a reused object loses any earlier value.
            this.passphrase = "";
            this.mapper = mapper;
            // Stores the string form of the PERSONAL constant, not the enum itself.
            this.folderType = OpenFolder.FolderType.PERSONAL.toString();


            // searchQuery is untouched here, so it keeps an earlier value, or null on a new
            // object.
            return this;
        }
    }

    /**
     * Plain holder of user and server details returned by getSessionInfo; the Long and Date fields
     * may be null, while the int fields default to zero.
     */
    class SessionInfo {
        public String userEmail;
        public String userLastName;
        public String userFirstName;
        public Long calculatedQuota;
        public Long foldersSize;
        public int inviteLifetime;
        public int invitationMaxValidityDuration;
        public FolderInfo rootFolderInfo;
        public Date serverLocalTime;
        public Date serverGMTTime;
        public byte[] avatarRawData;
        public String userRef;

    }

    /**
     * Token of this session; FolderFetcher's methods take one as an explicit argument.
     */
    String getAuthToken();

    /**
     * cacheOnly is passed separately from the shouldForceSend flag in the parameters.
     */
    FolderInfo fetchFolder(Session.FetchFolderParams parameters, boolean cacheOnly) throws EpicException;

    /**
     * Takes only a path, unlike FolderFetcher.fetchHomeFolders, which also takes a token and
     * folder type.
     */
    FolderInfo fetchHomeFolders(String path) throws EpicException;


    /**
     * Sends device and version details identified by objsId; failures surface as EpicException.
     */
    void updateMobileInfo(String objsId, String melterioMobileVersion, String hostname, String osName, String uniqueId, String platform) throws EpicException;

    //UPLOAD
    void uploadFile(InputStream inputStream, String fileName, long fileSize, final String destinationHref, ProgressReporter progressReporter) throws EpicException;

    /**
     * Creates folderName under the folder at parentHref.
     */
    void createNewFolder(String parentHref, String folderName) throws EpicException;

    /**
     * Takes the full remote path of the file to create.
     */
    void createNewFile(String remoteItemPath) throws EpicException;

    //COPY
    FileManagerBackgroundTask copyMoveResources(CopyResource.CopyMoveType copyMoveType, List<SourceDestinationParam> toProcess, ResourceActionCursor userCursor) throws EpicException;

    //MOVE
    FileManagerBackgroundTask moveResources(List<SourceDestinationParam> resourcesArray, ResourceActionCursor userCursor) throws EpicException;

    //RENAME
    FileManagerBackgroundTask renameResource(RenameResourceParam renamePars) throws EpicException;

    //DOWNLOAD
    DownloadRes downloadFile(String itemToDownload, OutputStream downloadDst, ProgressReporter progressReporter) throws EpicException;


    // Invite and Share
    String createPublicLink(String href, boolean allowEdit, boolean hasExpiration, Date expiration) throws EpicException;

    // SESSION_INFO
    SessionInfo getSessionInfo(Mapper mapper) throws EpicException;

    //DELETE
    FileManagerBackgroundTask deleteResources(List<SourceDestinationParam> toProcess) throws EpicException;

    //BACKGROUND TASKS
    FileManagerBackgroundTask getBackgroundTask(String server, int backgroundTaskId) throws EpicException;

    /**
     * Checks a passphrase against one folder id and returns a ValidType rather than a boolean.
     */
    ValidatePassphrase.ValidType validatePassphrase(String passphrase, String folderId) throws EpicException;

    /**
     * Returns a map keyed by String for the given items.
     */
    HashMap<String, String> getFilesDates(ArrayList<ItemInfo> items, String userRef) throws EpicException;
}
