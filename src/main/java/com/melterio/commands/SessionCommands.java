/*
 * Implements the Session operations by building a Command for each one, sending it through
 * ServerCommands, and passing the response body either to CommandHelper's parser or to JSON
 * decoding in this class. Each command and each folder fetch carries the current auth token, which
 * is read under a read-write lock so setAuthToken can replace it from another thread. Most
 * commands write their response into a new StringOutputStream that is read back once execute
 * returns; downloads instead write straight into the caller's OutputStream. Folder listings go to
 * the injected FolderFetcher. getSessionInfo chains several requests: session parameters, the user
 * record, an optional avatar, then the root folder.
 */
package com.melterio.commands;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.basic.StringUtils;
import com.melterio.commandexecutor.CommandExecutor.Command;
import com.melterio.commandexecutor.CommandExecutor.Format;
import com.melterio.commandexecutor.CommandExecutor.Report;
import com.melterio.commandexecutor.CommandExecutor.Request;
import com.melterio.commandexecutor.CommandExecutor.Response;
import com.melterio.epics.copy.CopyResource.CopyMoveType;
import com.melterio.epics.navigation.OpenFolder.FolderType;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.epics.rename.RenameResourceParam;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.ProgressReporter;
import com.melterio.pluginsInterfaces.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Front layer of commander
 * wraps the Server commands
 * receives the response and act according to the response
 */
public class SessionCommands implements Session {
    /**
     * Session cookie sent as authKey on every command. It is read and written only through
     * getAuthToken and setAuthToken, so access stays under rwCookieLock.
     */
    private String mSessionAuthKey;
    /**
     * JSON REST endpoint used by makeCommand and getBackgroundTask; createPublicLink writes the
     * same address out as a literal.
     */
    private final String REST_COMMAND_JSON_ADDRESS = "/ServicesPortal/api?format=jsonext";
    private final ServerCommands mServer;
    /**
     * Concurrent readers can fetch the token at the same time, while a token replacement waits for
     * readers and excludes them.
     */
    private ReadWriteLock rwCookieLock = new ReentrantReadWriteLock();
    private final FolderFetcher mFolderFetcher;
    /**
     * Package-private helper that supplies the formatter, which builds Request bodies, and the
     * parser, which interprets response bodies and statuses.
     */
    final CommandHelper mCommandHelper;

    /**
     * The given cookie becomes the initial auth token; it is stored through setAuthToken, so even
     * this first write takes the lock.
     */
    public SessionCommands(ServerCommands server, String sessionCookie, CommandHelper commandHelper, FolderFetcher folderFetcher) {
        mCommandHelper = commandHelper;
        setAuthToken(sessionCookie);
        mServer = server;
        mFolderFetcher = folderFetcher;
    }

    /**
     * Prefixes the WebDAV base path with no separator check, so "docs/a.txt" becomes
     * "/ServicesPortal/webdav/docs/a.txt", and a path with a leading slash would yield a double
     * slash.
     */
    private String formatPath(String path){
        String basePath = "/ServicesPortal/webdav/";
        return basePath + path;
    }

    /**
     * Nearly every command in this class is sent through here; updateMobileInfo and
     * validatePassphrase call the same server method directly.
     */
    private Response execute(Command command) throws EpicException {
        return mServer.executeWithExceptionHandling(command);
    }

    @Override
    public String getAuthToken(){
        rwCookieLock.readLock().lock();
        try {
            return mSessionAuthKey;
        } finally {
            rwCookieLock.readLock().unlock();
        }
    }

    /**
     * Commands built before this call keep the token they already read; only commands built later
     * see the new value.
     */
    public void setAuthToken(String sessionCookie){
        rwCookieLock.writeLock().lock();
        try {
            mSessionAuthKey = sessionCookie;
        } finally {
            rwCookieLock.writeLock().unlock();
        }
    }

    @Override
    public FolderInfo fetchFolder(Session.FetchFolderParams fetchFolderParams, boolean cacheOnly) throws EpicException {
        return mFolderFetcher.fetchFolder(
                fetchFolderParams.path,
                fetchFolderParams.startIndex,
                fetchFolderParams.numberOfItemsToFetch,
                getAuthToken(),
                fetchFolderParams.shouldForceSend,
                fetchFolderParams.folderType,
                fetchFolderParams.passphrase,
                fetchFolderParams.sortMethod,
                fetchFolderParams.sortAscending,
                fetchFolderParams.searchQuery,
                cacheOnly,
                fetchFolderParams.mapper);
    }

    @Override
    public FolderInfo fetchHomeFolders(String path) throws EpicException {
        // Home folders are always requested with the PERSONAL folder type.
        return mFolderFetcher.fetchHomeFolders(
                path,
                getAuthToken(),
                FolderType.PERSONAL.toString());
    }

    /**
     * Requests the root listing: empty path, start index 0, a null item count, forced send, sort
     * method 0 ascending, empty passphrase and PERSONAL type, with cacheOnly false. searchQuery is
     * not set here and keeps its default.
     */
    private FolderInfo getRootFolderInfo(Mapper theMapper) throws EpicException {
        String rootPath = "";
        Integer startIndex = 0;
        Integer numOfItemsToFetch = null;
        Boolean shouldForceSend = true;
        Session.FetchFolderParams fetchFolderParams = new Session.FetchFolderParams();
        fetchFolderParams.path = rootPath;
        fetchFolderParams.startIndex = startIndex;
        fetchFolderParams.numberOfItemsToFetch = numOfItemsToFetch;
        fetchFolderParams.shouldForceSend = shouldForceSend;
        fetchFolderParams.sortMethod = 0;
        fetchFolderParams.sortAscending = true;
        fetchFolderParams.passphrase = "";
        fetchFolderParams.folderType = FolderType.PERSONAL.toString();
        fetchFolderParams.mapper = theMapper;
        return fetchFolder(fetchFolderParams, false);
    }


    @Override
    public SessionInfo getSessionInfo(Mapper theMapper) throws EpicException {
        // Returns null when the session-parameters request gets a status outside 200–299. The root
        // folder is fetched only after the session and user parsing succeed, so a malformed
        // response throws before the folder request is sent.
        Request sessionParamsCmd = mCommandHelper.formatter.getSessionParamsCmd();
        JSONObject response = sendRequestToServer(sessionParamsCmd);
        if (response == null) {
            return null;
        }
        SessionInfo sessionInfo = toSessionInfo(response);
        sessionInfo.rootFolderInfo = getRootFolderInfo(theMapper);
        return sessionInfo;
    }

    /**
     * Builds SessionInfo from the session-parameters JSON, then sends a second request for the
     * user record named by userRef.
     */
    private SessionInfo toSessionInfo(JSONObject response) throws EpicException {
        String userRef = response.optJSONObject("currentSession").optString("userRef", null);
        // Without a userRef the user record cannot be requested, so the response is treated as
        // malformed.
        if (userRef == null) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
        }
        SessionInfo sessionInfo = new SessionInfo();
        // When currentTime or either key is missing, getDateValue returns the null default,
        // leaving that server time null.
        JSONObject currentTime = response.optJSONObject("currentTime");
        sessionInfo.serverLocalTime = getDateValue(currentTime, "LocalTime", null);
        sessionInfo.serverGMTTime = getDateValue(currentTime, "GMTTime", null);
        sessionInfo.userRef = userRef;
        //get invitation params
        try {
            // getJSONObject throws JSONException for a missing key, which the catch below absorbs;
            // a missing section leaves the invitation fields untouched, and a missing key inside
            // it sets them to -1.
            JSONObject general = response.getJSONObject("general");
            if (general != null) {
                JSONObject invitationSettings = general.getJSONObject("invitationSettings");
                if (invitationSettings != null) {
                    sessionInfo.inviteLifetime = invitationSettings.optInt("inviteLifetime", -1);
                    sessionInfo.invitationMaxValidityDuration = invitationSettings.optInt("invitationMaxValidityDuration", -1);
                }
            }
        } catch (JSONException ignored) {
            //Do nothing
        }

        //Get user params
        fillUserParams(userRef, sessionInfo);
        return sessionInfo;
    }

    /**
     * A non-2xx user-record response leaves the user fields unfilled without an error. The avatar
     * is requested only when the record names one.
     */
    private void fillUserParams(String userRef, SessionInfo sessionInfo) throws EpicException {
        JSONObject userRefResponse = sendUserRefRequest(userRef);
        if (userRefResponse != null) {
            mCommandHelper.parser.fillUserInfo(sessionInfo, userRefResponse);
            String userAvatarName = userRefResponse.optString("userAvatarName", null);
            if (userAvatarName != null) {
                sessionInfo.avatarRawData = getUserAvatar(userAvatarName);
            }
        }
    }

    /**
     * Only statuses 200–299 are decoded; for example, a 404 returns null, while a 2xx body that is
     * not a JSON object throws MALFORMED_SERVER_RESPONSE.
     */
    private JSONObject sendRequestToServer(Request request) throws EpicException {
        Command command = makeCommand(request);
        Response cmdRes = execute(command);
        return cmdRes.status() >= 200 && cmdRes.status() < 300 ? toJsonObject(command.responseBodyStream.toString()) : null;
    }

    /**
     * Converts the JSON library's exception into the error code callers already handle for bad
     * server replies.
     */
    private JSONObject toJsonObject(String responseBody) throws EpicException {
        try {
            return new JSONObject(responseBody);
        } catch (JSONException e) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
        }
    }

    /**
     * Wraps a formatter-built Request into a command for the JSON REST endpoint, capturing the
     * response body in memory.
     */
    private Command makeCommand(Request sessionParamsCmd) {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = REST_COMMAND_JSON_ADDRESS;
        command.cmdParams = sessionParamsCmd;
        command.responseBodyStream = new StringOutputStream();
        return command;
    }

    /**
     * A missing object or key, a non-string value or an unparsable string returns defVal; a date
     * is returned only when parsing succeeds. For example, "2015-01-06T12:57:15" parses in the JVM
     * default time zone, since the pattern has no zone field.
     */
    private Date getDateValue(JSONObject jObject, String key, Date defVal) {
        if (jObject != null && jObject.has(key)) {
            String dateStr;
            try {
                dateStr = jObject.getString(key);
            } catch (JSONException e) {
                return defVal;
            }
            try {
                // A new SimpleDateFormat is created on each call because instances of that class
                // hold mutable parsing state and are not thread-safe to share.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //format is: 2015-01-06T12:57:15
                defVal = df.parse(dateStr);
            } catch (ParseException e) {
                // unparsable date: keep the default value
            }
        }
        return defVal;
    }

    /**
     * Requests the user record at an address built from userRef, with a URL-encoded request and no
     * parameters. Returns null for any status outside 200–299.
     */
    private JSONObject sendUserRefRequest(String userRef) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api/" + userRef + "?format=jsonext";
        command.cmdParams = new Request(Format.URLENCODE, null);
        command.responseBodyStream = new StringOutputStream();
        Response cmdRes = execute(command);
        JSONObject root = null;
        if (cmdRes.status() >= 200 && cmdRes.status() < 300) {
            String responseBody = command.responseBodyStream.toString();
            root = toJsonObject(responseBody);
        }
        return root;
    }

    /**
     * Returns the avatar's raw response bytes, or null for a status outside 200–299. The cast
     * relies on responseBodyStream being the StringOutputStream assigned just above.
     */
    private byte[] getUserAvatar(String userAvatarName) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/avatar/getUserAtar/" + userAvatarName + "?format=jsonext";
        command.cmdParams = new Request(Format.URLENCODE, null);
        command.responseBodyStream = new StringOutputStream();
        Response cmdRes = execute(command);
        return cmdRes.status() >= 200 && cmdRes.status() < 300 ? ((StringOutputStream) command.responseBodyStream).toByteArray() : null;
    }


    /**
     * Streams the file body straight into dstOutputStream. A 404 throws FILE_NOT_FOUND; every
     * other status that reaches the check, including other errors, returns DownloadRes.OK.
     */
    @Override
    public DownloadRes downloadFile(String srcPath, OutputStream dstOutputStream, ProgressReporter downloadReport) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = formatPath(srcPath) + "?dl=true";
        command.cmdParams = null;
        command.responseBodyStream = dstOutputStream;
        // Adapts the executor's progress callback to the caller's reporter; a null reporter just
        // means progress is dropped.
        command.receivingReport = new Report() {
            @Override
            public void onProgress(Long total, Long handledBytes) {
                if(downloadReport != null){
                    downloadReport.onProgress(total,handledBytes);
                }
            }
        };

        Response cmdRes = execute(command);

        if (cmdRes.status() == 404) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
        }

        return DownloadRes.OK;

    }

    /**
     * Sends the file as multipart form data. The stream and its declared size are handed to the
     * executor, and the parser judges the outcome from both the status and the body.
     */
    @Override
    public void uploadFile(InputStream sourceContentInputStream,
                           String sourceContentName,
                           long sourceContentSize,
                           String remoteFilePath,
                           final ProgressReporter progressReporter) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/upload";
        command.cmdParams = new Request(Format.MULTIPART_FORM_DATA, null);

        //fullpath field
        String fullPath = "ServicesPortal/webdav/" + remoteFilePath;
        command.cmdParams.proprietaryContentDisposition = new HashMap<String, String>();
        command.cmdParams.proprietaryContentDisposition.put("fullpath", StringUtils.getEncodedHref(fullPath));
        command.cmdParams.proprietaryContentDisposition.put("Filename", sourceContentName);

        // The standard part is named "file"; a name such as report.pdf gives the value
        // filename="report.pdf".
        command.cmdParams.standardContentDisposition = new HashMap<String, String>();
        command.cmdParams.standardContentDisposition.put("file", "filename=\"" + sourceContentName + "\"");
        command.cmdParams.sendingContentInputStream = sourceContentInputStream;
        command.cmdParams.sendingContentSize = sourceContentSize;
        // Reports bytes sent rather than received, forwarding them only when a reporter was
        // supplied.
        command.sendingReport = new Report() {
            @Override
            public void onProgress(Long total, Long sentBytes) {
                if(progressReporter != null){
                    progressReporter.onProgress(total,sentBytes);
                }
            }
        };
        command.responseBodyStream = new StringOutputStream();

        Response cmdRes = execute(command);
        String uploadRes = command.responseBodyStream.toString();
        mCommandHelper.parser.uploadRes(cmdRes, uploadRes);
    }

    /**
     * Creates an empty file at the given remote path.
     */
    @Override
    public void createNewFile(String remoteItemPath) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/webdav/" + remoteItemPath;
        // An EMPTY_PUT to the WebDAV path creates the file with no content; the response status
        // and body are not checked here.
        command.cmdParams = new Request(Format.EMPTY_PUT, null);
        command.responseBodyStream = new StringOutputStream();
        execute(command);
    }

    @Override
    public void createNewFolder(String remotePath, String folderName) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api/";
        command.cmdParams = mCommandHelper.formatter.createNewFolderCmd("/ServicesPortal/webdav/" + remotePath, folderName);
        command.responseBodyStream = new StringOutputStream();
        execute(command);
        String res = command.responseBodyStream.toString();
        mCommandHelper.parser.parseCreateFolderRes(res);
    }

    @Override
    public HashMap<String, String> getFilesDates(ArrayList<ItemInfo> items, String userRef) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api/" + userRef + "?format=jsonext";
        command.cmdParams = mCommandHelper.formatter.getFilesLastUpdate(items);
        command.responseBodyStream = new StringOutputStream();
        execute(command);
        String res = command.responseBodyStream.toString();
        return mCommandHelper.parser.filesDatesRes(res);
    }

    @Override
    public void updateMobileInfo(String objsId, String melterioMobileVersion, String hostname, String osName, String uniqueId, String platform) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api/objs/" + objsId + "?format=jsonext";
        command.cmdParams = mCommandHelper.formatter.updateMobileInfoCmd(melterioMobileVersion, hostname, osName, uniqueId, platform);

        command.responseBodyStream = new StringOutputStream();
        mServer.executeWithExceptionHandling(command);
    }

    @Override
    public FileManagerBackgroundTask moveResources(List<SourceDestinationParam> moveResourcesParam, ResourceActionCursor cursor) throws EpicException {
        return null;
    }

    @Override
    public FileManagerBackgroundTask copyMoveResources(CopyMoveType copyMoveType, List<SourceDestinationParam> copyResourcesParam, ResourceActionCursor cursor) throws EpicException {
        return executeBackgroundTask(BackgroundTask.COPY, copyResourcesParam, cursor, copyMoveType);
    }

    @Override
    public FileManagerBackgroundTask deleteResources(List<SourceDestinationParam> deleteResourcesParam) throws EpicException {
        return executeBackgroundTask(BackgroundTask.DELETE, deleteResourcesParam, null, null);
    }

    @Override
    public FileManagerBackgroundTask renameResource(RenameResourceParam renameResourceParam) throws EpicException {
        List<SourceDestinationParam> param = new LinkedList<SourceDestinationParam>();
        param.add(renameResourceParam);
        return executeBackgroundTask(BackgroundTask.RENAME, param, null, null);
    }

    /**
     * Picks the formatter method by task type, posts to the API endpoint without the format query,
     * and turns the parser's task string into a FileManagerBackgroundTask. The cursor is used only
     * for COPY and RENAME, and copyMoveType only for COPY.
     */
    private FileManagerBackgroundTask executeBackgroundTask(BackgroundTask type, List<SourceDestinationParam> params, ResourceActionCursor cursor, CopyMoveType copyMoveType) throws EpicException {

        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api";
        String baseUrl = "/ServicesPortal/webdav/";
        // Each of the three BackgroundTask constants has a case, so cmdParams is set before the
        // command is sent.
        switch (type) {
            case DELETE:
                command.cmdParams = mCommandHelper.formatter.deleteResourcesCommand(baseUrl, params);
                break;
            case COPY:
                command.cmdParams = mCommandHelper.formatter.copyMoveResourcesCommand(baseUrl, params,cursor, copyMoveType);
                break;
            case RENAME:
                command.cmdParams = mCommandHelper.formatter.renameResourcesCommand(baseUrl, params, cursor);
                break;
        }

        command.responseBodyStream = new StringOutputStream();
        execute(command);
        String res = command.responseBodyStream.toString();
        String backgroundTaskStr = mCommandHelper.parser.parseBackgroundTask(res);
        return FileManagerBackgroundTask.getBackgroundTask(backgroundTaskStr);
    }

    @Override
    public String createPublicLink(String href, boolean allowEdit, boolean hasExpiration, Date expiration) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api?format=jsonext";
        String baseUrl = "/ServicesPortal/webdav/";
        // allowEdit true maps to READ_WRITE, sent as "ReadWrite"; false maps to READ_ONLY, sent as
        // "ReadOnly".
        ShareAccessMode accessMode = ShareAccessMode.getPublicLinkAccessMode(allowEdit);
        String expirationDate = "";
        // Without an expiration, an empty string is sent as the date. With one, the date is
        // formatted in UTC like "2015-01-06T12:57:15Z".
        if (hasExpiration) {
            // The quoted 'Z' is a literal, which is correct only because the zone is set to UTC on
            // the next line; a Date of 14:57:15 at UTC+2 formats as "…T12:57:15Z".
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //format is: 2015-01-06T12:57:15Z
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            expirationDate = df.format(expiration);
        }

        command.cmdParams = mCommandHelper.formatter.createPublicLink(baseUrl, href, accessMode.getAccessMode(), expirationDate);
        command.responseBodyStream = new StringOutputStream();

        Response cmdRes = execute(command);
        String res = command.responseBodyStream.toString();
        // The parser receives both the body and the response, so it can extract the link or report
        // a failed status.
        return mCommandHelper.parser.createPublicLinkRes(res, cmdRes);
    }

    @Override
    public FileManagerBackgroundTask getBackgroundTask(String server, int backgroundTaskId) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = REST_COMMAND_JSON_ADDRESS;
        command.cmdParams = mCommandHelper.formatter.getTaskStatus("servers/" + server + "/bgTasks/" + backgroundTaskId);

        command.responseBodyStream = new StringOutputStream();
        execute(command);
        String res = command.responseBodyStream.toString();
        return mCommandHelper.parser.parseFileManagerBackgroundTask(server, res);
    }

    @Override
    public ValidatePassphrase.ValidType validatePassphrase(String passphrase, String folderId) throws EpicException {
        Command command = new Command();
        command.authKey = getAuthToken();
        command.cmdAddress = "/ServicesPortal/api/objs/" + folderId + "?format=jsonext";
        command.cmdParams = mCommandHelper.formatter.validatePassphrase(passphrase);

        command.responseBodyStream = new StringOutputStream();
        mServer.executeWithExceptionHandling(command);
        String res = command.responseBodyStream.toString();
        return mCommandHelper.parser.validatePassphraseRes(res);
    }

    /**
     * Access levels for public links, each holding the exact string sent to the server.
     */
    enum ShareAccessMode {
        READ_ONLY("ReadOnly"),
        READ_WRITE("ReadWrite");
        public String mAccessMode;

        ShareAccessMode(String accessMode) {
            mAccessMode = accessMode;
        }

        public String getAccessMode() {
            return mAccessMode;
        }

        /**
         * Translates the caller's edit flag into the access level sent with the link.
         */
        public static ShareAccessMode getPublicLinkAccessMode(boolean allowEdit) {
            return allowEdit ? READ_WRITE : READ_ONLY;
        }
    }

    /**
     * Selects the formatter method in executeBackgroundTask; COPY also covers moves.
     */
    enum BackgroundTask {
        RENAME,
        COPY,
        DELETE
    }
}
