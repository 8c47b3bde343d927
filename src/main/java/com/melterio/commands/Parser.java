/*
 * Turns raw server responses into the app's model objects, or into EpicException codes when a
 * response signals failure. Two body formats are handled. JSON bodies go through toJsonObject and
 * the static get*Value helpers, which fall back to a caller-supplied default. XML-like bodies are
 * scraped with getSubString, which returns the first capture group of a regex. The class has no
 * fields, so each parse call depends only on its arguments. fetchFolderRes and
 * parseFileManagerBackgroundTask both build ItemInfo through parseResourceInfo, which in turn uses
 * updateInvitePermissions.
 */
package com.melterio.commands;

import com.melterio.basic.EpicException;
import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.StringUtils;
import com.melterio.basic.TaskRunningStatus;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	
	public Parser(){}

	public static class SessionParams {
		public Date serverGMTTime;
		public Date serverLocalTime;
		public String userRef;
	}

	/**
	 * Returns the nested object under key, or defVal when jObject is null, the key is absent, or
	 * the value is not an object. A parse failure is swallowed, so callers can't tell an absent
	 * key from a wrong-typed one.
	 */
	public static JSONObject getJsonObjectValue(JSONObject jObject, String key, JSONObject defVal) {
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getJSONObject(key);
			} catch (JSONException e) {

			}
		}
		return defVal;
	}

	/**
	 * Same fallback rule as getJsonObjectValue: defVal is returned on a null object, an absent
	 * key, or a value the library refuses to read as a string.
	 */
	public static String getStringValue(JSONObject jObject, String key, String defVal) {
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getString(key);
			} catch (JSONException e) {

			}
		}
		return defVal;
	}

	/**
	 * Returns defVal when jObject is null, the key is missing, or the value can't be read as a
	 * boolean. Callers rely on this to pass a possibly null object and get false back.
	 */
	public static Boolean getBoolValue(JSONObject jObject, String key, Boolean defVal) {
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getBoolean(key);
			} catch (JSONException e) {

			}
		}
		return defVal;
	}

	/**
	 * Returns defVal, which may be null, when the object is null, the key is missing or the value
	 * isn't convertible to a long. That is how size and quota fields stay null when absent.
	 */
	public static Long getLongValue(JSONObject jObject, String key, Long defVal) {
		if (jObject != null && jObject.has(key)) {
			try {
				defVal = jObject.getLong(key);
			} catch (JSONException e) {

			}
		}
		return defVal;
	}

	/**
	 * A value that is not a string returns defVal at once. A string that fails to parse also
	 * leaves defVal, because the ParseException is swallowed.
	 */
	public static Date getDateValue(JSONObject jObject, String key, Date defVal) {
		if (jObject != null && jObject.has(key)) {
			String dateStr;
			try {
				dateStr = jObject.getString(key);
			} catch (JSONException e) {
				return defVal;
			}
			try {
				// The pattern has no zone, so the text is read in the JVM's default time zone.
				// DateFormat.parse(String) needs only a matching prefix, so trailing text such as
				// fractional seconds or a zone suffix is ignored.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				defVal = df.parse(dateStr);
			} catch (ParseException e) {

			}
		}
		return defVal;
	}

	/**
	 * Returns group 1 of the first match, or an empty string when nothing matches. Callers treat
	 * "" as "field not present". For example, the pattern sharedSecret\"><val>(.+?(?=<\/val>))
	 * applied to <att id="sharedSecret"><val>abc</val> yields abc.
	 */
	private String getSubString(String srcStr, String regex) {
		String ret = "";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(srcStr);
		if (matcher.find())
		{
			ret = matcher.group(1);
		}
		return ret;
	}

	///////////////////////////////////////////////////////////////
	//
	// SERVER COMMANDS			
	//
	///////////////////////////////////////////////////////////////
	public Server.PublicInfoParams publicInfoRes(CommandExecutor.Response res,String publicInfo) throws EpicException {
		// A status outside 200..299 is reported as UNKNOWN_HOST before the body is read. After
		// that, a missing "name" becomes MALFORMED_SERVER_RESPONSE, while a missing "hasWebSSO"
		// defaults to false.
		Server.PublicInfoParams params = new Server.PublicInfoParams();

		if (res.status() < 200 || res.status() >= 300) {
			throw new EpicException(EpicException.EpicErrorCode.UNKNOWN_HOST);
		}

		try
		{	
			JSONObject json = toJsonObject(publicInfo);

			params.serverName = json.getString("name");
			params.hasWebSSO = getBoolValue(json, "hasWebSSO",false);
		}
		catch(JSONException e)
		{
			throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
		}

		return params;
	}

	/**
	 * On 2xx, each value is taken from the text between <val> and the next </val>. A value that
	 * isn't there becomes "" rather than an error.
	 */
	public Server.AttachParams attachServerRes(CommandExecutor.Response res,String attachRes) throws EpicException {
		Server.AttachParams params = new Server.AttachParams();

		if (res.status() >= 200 && res.status() < 300)
		{
			params.sharedSecret = getSubString(attachRes,"sharedSecret\"><val>(.+?(?=<\\/val>))");
			params.devId = getSubString(attachRes,"deviceUID\"><val>(.+?(?=<\\/val>))");
		}
		else
		{
			// The server's message text selects the error code. An absent msg gives "", which maps
			// to MALFORMED_SERVER_RESPONSE, and any unrecognised message maps to NETWORK_ERROR.
			final String errorMessage = getSubString(attachRes, "msg\"><val>(.+?(?=<\\/val>))");
			if (errorMessage.equals("Invalid username or password") ||
					errorMessage.equals("Invalid credentials"))
			{
				throw new EpicException(EpicException.EpicErrorCode.INVALID_USER_OR_PASSWORD);
			}
			else if (errorMessage.contains("Device of type") &&
					errorMessage.contains("is not allowed to connect"))
			{
				throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR);
			}
			else if (errorMessage.equals("Too many failed login attempts. Login temporarily disabled"))
			{
				throw new EpicException(EpicException.EpicErrorCode.TOO_MANY_TRIES);
			}
			else if (errorMessage.equals(""))
			{
				throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
			}
			else
			{
				throw new EpicException(EpicException.EpicErrorCode.NETWORK_ERROR);

			}
		}

		return params;
	}

	/**
	 * Only status 500 with an rc of 1 and the exact text "Resource does not exist" becomes
	 * FILE_NOT_FOUND. Every other response falls through to JSON parsing.
	 */
	public String createPublicLinkRes(String createPublicLinkRes, CommandExecutor.Response response) throws EpicException
	{
		if (response.status() == 500)
		{
			if (createPublicLinkRes.contains("<val>1</val>")){
				// Every <val>1</val> is removed first, so the rc value can't be picked up as the
				// message. The greedy (.*) then spans from the first remaining <val> to the last
				// </val> on the same line.
				String withoutRc = createPublicLinkRes.replace("<val>1</val>", "");
				String msg = getSubString(withoutRc, "<val>(.*)<\\/val>");
				if(msg.equals("Resource does not exist")){ 
					throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND);
				}
			}
		}
		
		// When the body is not JSON or has no publicLink, the exception is only printed and null
		// is returned.
		String publicLink = null;
		try {
			publicLink = toJsonObject(createPublicLinkRes).getString("publicLink");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return publicLink;
	}
	/**
	 * Succeeds only on 2xx with a non-null body whose greedy <val>…</val> text equals "login
	 * succeed", ignoring case. The session key then comes from the response, not the body. A 403
	 * throws, and any other outcome, including 2xx with another message, returns "".
	 */
	public String loginRes(String loginRes, CommandExecutor.Response response) throws EpicException
	{
		String sessionCookie;
		if (response.status() >= 200 && response.status() < 300 && loginRes != null
				&& getSubString(loginRes, "<val>(.*)<\\/val>").toLowerCase().equals("login succeed")) {
			sessionCookie = response.authKey();
		}else if (403 == response.status()) {
			throw new EpicException(EpicException.EpicErrorCode.INVALID_CREDENTIALS);
		}else{
			sessionCookie = "";  
		}
		return sessionCookie;
	}
	
	/**
	 * The HTTP status is checked first and gives UPLOAD_ERROR with no message. Then the body must
	 * contain the exact rc-0 attribute text. Otherwise the msg attribute text, possibly "", is
	 * attached to the same code.
	 */
	public void uploadRes(CommandExecutor.Response res, String uploadRes) throws EpicException {
		if (res.status() < 200 || res.status() >= 300) {
			throw new EpicException(EpicException.EpicErrorCode.UPLOAD_ERROR);
		}

		final String okRc = "<att id=\"rc\"><val>0</val></att>";
		if (!uploadRes.contains(okRc))
		{
			final String failureMessage = getSubString(uploadRes, "<att id=\"msg\"><val>(.*)</val></att>");
			throw new EpicException(EpicException.EpicErrorCode.UPLOAD_ERROR, failureMessage);
		}
	}
	
	///////////////////////////////////////////////////////////////
	//
	// WEBDAV COMMANDS			
	//
	///////////////////////////////////////////////////////////////
	public FolderInfo fetchFolderRes(String fetchFolderRes) throws EpicException {
		// versionId is the hash of the raw body, so two byte-identical listings get the same
		// versionId.
		FolderInfo folderInfo = new FolderInfo();
		folderInfo.versionId = fetchFolderRes.hashCode();
		try
		{
			JSONObject root = toJsonObject(fetchFolderRes);

			// optString with a null default lets the error check tell an absent errorType apart
			// from an empty one.
			String errorType = root.optString("errorType", null);

			if (errorType != null) {

				if (errorType.equals("PassphraseRequire"))
					throw new EpicException(EpicException.EpicErrorCode.PASSPHRASE_REQUIRED, errorType);
				else
					throw new EpicException(EpicException.EpicErrorCode.FETCH_FOLDER_ERROR, errorType);
			}



			folderInfo.hasMore = getBoolValue(root, "hasMore",false);

			// "root", its "actionsAllowed" and "items" are required. If any is missing, the
			// JSONException becomes MALFORMED_SERVER_RESPONSE. Optional scalar fields fall back to
			// defaults instead.
			JSONObject folderRoot = root.getJSONObject("root");

			String folderName = getStringValue(folderRoot, "name","");

			// The webdav prefix is removed, and then only the first remaining slash is dropped.
			// For example, the prefix followed by /Projects/ becomes Projects/.
			String folderHref = getStringValue(folderRoot, "href","").replace("/ServicesPortal/webdav", "").replaceFirst("/", "");
			String folderPermission = getStringValue(folderRoot,"permission","ReadOnly");

			folderInfo.name = folderName;
			folderInfo.href = folderHref;
			// Compared case-insensitively. Any value other than readwrite, including a missing
			// one, gives READ_ONLY.
			folderInfo.permission = folderPermission.toLowerCase().equals("readwrite") ? FolderInfo.Permission.READ_WRITE : FolderInfo.Permission.READ_ONLY;
			{
				JSONObject folderActionsAllowed = folderRoot.getJSONObject("actionsAllowed");

				folderInfo.actionsAllowed = new ItemInfo.ActionsAllowed();
				folderInfo.actionsAllowed.delete = getBoolValue(folderActionsAllowed,"_delete", false);
				folderInfo.actionsAllowed.allowShowDeleted = getBoolValue(folderActionsAllowed,"allowShowDeleted", false);
				folderInfo.actionsAllowed.copy = getBoolValue(folderActionsAllowed,"copy", false);
				folderInfo.actionsAllowed.move = getBoolValue(folderActionsAllowed,"move", false);
				folderInfo.actionsAllowed.createFile = getBoolValue(folderActionsAllowed,"createFile", false);
				folderInfo.actionsAllowed.createFolder = getBoolValue(folderActionsAllowed,"createFolder", false);
				folderInfo.actionsAllowed.createPublicLink = getBoolValue(folderActionsAllowed,"createPublicLink", false);

				folderInfo.actionsAllowed.download = getBoolValue(folderActionsAllowed,"download", false);
				updateInvitePermissions(folderInfo.actionsAllowed,folderActionsAllowed);
			}


			// Items keep the server's order. One malformed entry aborts the whole listing as
			// MALFORMED_SERVER_RESPONSE.
			JSONArray itemsArr = root.getJSONArray("items");
			int itemsCount = itemsArr.length();
			for (int i = 0; i < itemsCount; ++i ) {
				JSONObject jsonItem = itemsArr.getJSONObject(i);
				ItemInfo itemInfo = parseResourceInfo(jsonItem);
				folderInfo.items.add(itemInfo);

			}
		}
		catch(JSONException e)
		{
			throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
		}
		// Set only after a successful parse, so it records when this listing was built.
		folderInfo.lastSentTimeStamp = System.currentTimeMillis();
		return folderInfo;
	}

	/**
	 * Builds one ItemInfo from a listing entry or a cursor resource. Every field is optional:
	 * missing strings default to "" or null, booleans to false, and size and lastModified to null.
	 */
	private ItemInfo parseResourceInfo(JSONObject jsonItem) throws EpicException{
		ItemInfo itemInfo = new ItemInfo();
		itemInfo.name = getStringValue(jsonItem, "name","");
		itemInfo.isFolder = getBoolValue(jsonItem, "isFolder",false);

		{
			itemInfo.actionsAllowed = new ItemInfo.ActionsAllowed();
			JSONObject actionsAllowed = null;
			try
			{
				// getJSONObject throws when the key is absent or isn't an object. The exception is
				// swallowed so that actionsAllowed stays null, which getBoolValue and
				// updateInvitePermissions both accept.
				actionsAllowed = jsonItem.getJSONObject("actionsAllowed");
			}
			catch(JSONException e)
			{

			}
			finally
			{
				// A missing actionsAllowed object leaves every action disallowed
				itemInfo.actionsAllowed.delete = getBoolValue(actionsAllowed,"_delete", false);
				itemInfo.actionsAllowed.allowShowDeleted = getBoolValue(actionsAllowed,"allowShowDeleted", false);
				itemInfo.actionsAllowed.copy = getBoolValue(actionsAllowed,"copy", false);
				itemInfo.actionsAllowed.move = getBoolValue(actionsAllowed,"move", false);
				itemInfo.actionsAllowed.createFile = getBoolValue(actionsAllowed,"createFile", false);
				itemInfo.actionsAllowed.createFolder = getBoolValue(actionsAllowed,"createFolder", false);
				itemInfo.actionsAllowed.createPublicLink = getBoolValue(actionsAllowed,"createPublicLink", false);
				itemInfo.actionsAllowed.download = getBoolValue(actionsAllowed,"download", false);

			}
			// Also accepts a null object, in which case invitePermissions is left as the
			// constructor set it.
			updateInvitePermissions(itemInfo.actionsAllowed,actionsAllowed);

		}

		itemInfo.scope = getStringValue(jsonItem, "scope","");
		itemInfo.size = getLongValue(jsonItem, "size",null);
		itemInfo.lastModified = getDateValue(jsonItem, "lastmodified",null);
		itemInfo.extension = getStringValue(jsonItem, "extension",null);
		if (itemInfo.extension != null){
			itemInfo.extension = itemInfo.extension.toLowerCase(); 
		}

		String permission =getStringValue(jsonItem, "permission","ReadOnly");
		// Unlike the folder permission, this check is exact and case-sensitive. Only "ReadOnly"
		// gives ReadOnly, and any other text, such as "readonly" or "None", gives ReadWrite.
		itemInfo.permission = permission.equals("ReadOnly") ? ItemInfo.Permission.ReadOnly : ItemInfo.Permission.ReadWrite;
		// The prefix is removed together with its trailing slash. No leading slash is stripped
		// here, unlike the folder href.
		itemInfo.href = getStringValue(jsonItem, "href","").replace("/ServicesPortal/webdav/", "");


		JSONObject cloudFolderInfo = getJsonObjectValue(jsonItem, "cloudFolderInfo",null);
		if (cloudFolderInfo != null)
		{
			itemInfo.cloudFolderInfo = new ItemInfo.CloudFolderInfo();
			// A missing or non-numeric uid becomes the string "-1".
			itemInfo.cloudFolderInfo.uid = getLongValue(cloudFolderInfo,"uid",-1L).toString();
			itemInfo.cloudFolderInfo.groupUid = getStringValue(cloudFolderInfo,"groupUid","");
			itemInfo.cloudFolderInfo.isShared = getStringValue(cloudFolderInfo,"isShared","");
			itemInfo.cloudFolderInfo.name = getStringValue(cloudFolderInfo,"name","");
			itemInfo.cloudFolderInfo.ownerFriendlyName = getStringValue(cloudFolderInfo,"ownerFriendlyName","");
			itemInfo.cloudFolderInfo.ownerUid = getStringValue(cloudFolderInfo,"ownerUid","");
			itemInfo.cloudFolderInfo.passphraseProtected = getStringValue(cloudFolderInfo,"passphraseProtected","");
			itemInfo.cloudFolderInfo.type = getStringValue(cloudFolderInfo,"type","");
		}

		itemInfo.hasLinks = getBoolValue(jsonItem, "hasLinks",false);
		itemInfo.isAttachmentsFolder = getBoolValue(jsonItem, "isAttachmentsFolder",false);
		itemInfo.isCompleted = getBoolValue(jsonItem, "isCompleted",false);
		itemInfo.isDeleted = getBoolValue(jsonItem, "isDeleted",false);
		itemInfo.isShared = getBoolValue(jsonItem, "isShared",false);


		// lastActionType and lastActionUser are assigned only when the lastActionBy object exists.
		// Otherwise they keep whatever ItemInfo set.
		JSONObject lastActionBy = getJsonObjectValue(jsonItem, "lastActionBy",null);
		if (lastActionBy != null)
		{
			itemInfo.lastActionType = getStringValue(lastActionBy,"action",null);
			itemInfo.lastActionUser = getStringValue(lastActionBy,"user",null);
		}
				
		return itemInfo;
	}
	/**
	 * Reads the optional invitePermissions block into actionsAllowed. A null or absent block
	 * leaves invitePermissions untouched. allowedAccess defaults to "ReadOnly" and
	 * defaultProtectionLevel to "publicLink". Matching ignores case, and a value outside the
	 * listed names leaves its field unset.
	 */
	private void updateInvitePermissions(ItemInfo.ActionsAllowed actionsAllowed , JSONObject actionsAllowedJson)
	{

		JSONObject invitePermissions = getJsonObjectValue(actionsAllowedJson, "invitePermissions", null);
		if (invitePermissions != null) {
			actionsAllowed.invitePermissions = new ItemInfo.InvitePermissions();
			String allowedAccess = getStringValue(invitePermissions, "allowedAccess", "ReadOnly");
			if (allowedAccess.toLowerCase().equals("readwrite")) {
				actionsAllowed.invitePermissions.allowedAccess = ItemInfo.Permission.ReadWrite;
			}
			if (allowedAccess.toLowerCase().equals("readonly")) {
				actionsAllowed.invitePermissions.allowedAccess = ItemInfo.Permission.ReadOnly;
			}
			if (allowedAccess.toLowerCase().equals("none")) {
				actionsAllowed.invitePermissions.allowedAccess = ItemInfo.Permission.None;
			}
			
			JSONObject invitationSettings = getJsonObjectValue(invitePermissions, "invitationSettings", null);
			if (invitationSettings != null) {
				actionsAllowed.invitePermissions.invitationSettings = new ItemInfo.InvitationSettings();

				actionsAllowed.invitePermissions.invitationSettings.allowCollaboratorsToReshareContent = getBoolValue(
						invitationSettings, "allowCollaboratorsToReshareContent", false);

				// Both numeric settings default to 0 when absent or non-numeric.
				actionsAllowed.invitePermissions.invitationSettings.inviteLifetime = getLongValue(invitationSettings,
						"inviteLifetime", 0L);

				actionsAllowed.invitePermissions.invitationSettings.allowedFrequentContactsTime = getLongValue(invitationSettings,
						"allowedFrequentContactsTime", 0L);
				
				String defaultProtectionLevel = getStringValue(invitationSettings, "defaultProtectionLevel", "publicLink");

				if (defaultProtectionLevel.toLowerCase().equals("publiclink")) {
					actionsAllowed.invitePermissions.invitationSettings.defaultProtectionLevels = ItemInfo.DefaultProtectionLevels.PublicLink;
				}
				if (defaultProtectionLevel.toLowerCase().equals("email")) {
					actionsAllowed.invitePermissions.invitationSettings.defaultProtectionLevels = ItemInfo.DefaultProtectionLevels.Email;
				}
				if (defaultProtectionLevel.toLowerCase().equals("textmessage")) {
					actionsAllowed.invitePermissions.invitationSettings.defaultProtectionLevels = ItemInfo.DefaultProtectionLevels.TextMessage;
				}
			}

		}
	}
	
	///////////////////////////////////////////////////////////////
	//
	// HELPER
	//
	///////////////////////////////////////////////////////////////

	public JSONObject toJsonObject(String jsonText) throws JSONException {
		// Throws JSONException on malformed text. The public callers convert it to
		// MALFORMED_SERVER_RESPONSE or print it.
		return (new JSONObject(jsonText));
	}
	
	/**
	 * Overwrites all five session fields, even when keys are absent. Names and email become "",
	 * and quota and folders size become null when their nested object or key is missing.
	 */
	public void fillUserInfo(Session.SessionInfo sessionInfo  ,JSONObject root)
	{
		String userFirstName = getStringValue(root, "firstName","");
		String userLastName = getStringValue(root, "lastName","");
		String userEmail =  getStringValue(root, "email","");
		Long calculatedQuota = null ;
		JSONObject calculatedSla = getJsonObjectValue(root, "calculatedSla",null);
		if (calculatedSla != null){ 
			calculatedQuota = getLongValue(calculatedSla,"calculatedQuota",null);

		}
		Long foldersSize = null;
		JSONObject userStats  =  getJsonObjectValue(root, "userStats",null);
		if (userStats != null){ 
			foldersSize = getLongValue(userStats,"foldersSize",null);

		}
				
		sessionInfo.userFirstName = userFirstName;
		sessionInfo.userLastName = userLastName;
		sessionInfo.userEmail = userEmail;
		sessionInfo.calculatedQuota = calculatedQuota;
		sessionInfo.foldersSize = foldersSize;
	}


	public ValidatePassphrase.ValidType validatePassphraseRes(final String validatePassphraseRes)
	{

		// Compares against JSON-quoted strings, so the body must be exactly "true" or "false"
		// including the quotes. Any other body, such as unquoted true, is reported as TOO_MANY.
		return validatePassphraseRes.equals("\"true\"") ? ValidatePassphrase.ValidType.VALID :
			(validatePassphraseRes.equals("\"false\"") ? ValidatePassphrase.ValidType.NOT_VALID : ValidatePassphrase.ValidType.TOO_MANY);
	}

	public Boolean parseCreateFolderRes(final String res) throws EpicException
	{
		// The non-greedy capture takes only the first <val> value, which is the status code. No
		// match yields "", which falls to false.
		final String status = getSubString(res, "<val>(.+?(?=<\\/val>))");

		Boolean created;
		if (status.toLowerCase().equals("ok")) {
			created = true;
		}
		else if (status.toLowerCase().equals("filewiththesamenameexist"))
		{
			throw new EpicException(EpicException.EpicErrorCode.FILE_WITH_THE_SAME_NAME_EXIST, "Another item with the same name already exists");
		}
		else
		{
			created = false;

		}
		
		return created;
	}
	
	/**
	 * Parsing happens in two stages. Text that isn't JSON throws MALFORMED_SERVER_RESPONSE. A
	 * missing required key (id, name, status, percentage, progstring, filesProcessed or cursor) is
	 * only printed. In that case the task is returned with the setters before the failure applied,
	 * and with no cursor set.
	 */
	public FileManagerBackgroundTask parseFileManagerBackgroundTask(String server, final String res) throws EpicException {
		JSONObject backgroundTaskJSONObject;
		try {
			backgroundTaskJSONObject = new JSONObject(res);
		} catch (JSONException e) {
			throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE);
		}
		FileManagerBackgroundTask backgroundTaskStatus = new FileManagerBackgroundTask();
		try {
			backgroundTaskStatus.setServer(server);
			backgroundTaskStatus.setId(backgroundTaskJSONObject.getInt("id"));
			backgroundTaskStatus.setName(backgroundTaskJSONObject.getString("name"));
			backgroundTaskStatus.setStatus(TaskRunningStatus.toEnum(backgroundTaskJSONObject.getString("status")));
			backgroundTaskStatus.setPercentage(backgroundTaskJSONObject.getInt("percentage"));
			backgroundTaskStatus.setProgressMessage(backgroundTaskJSONObject.getString("progstring"));
			backgroundTaskStatus.setFilesProcessed(backgroundTaskJSONObject.getInt("filesProcessed"));
			// fileInProgress is optional, so it is read only when present.
			if (backgroundTaskJSONObject.has("fileInProgress")) {
				backgroundTaskStatus.setFileInProgress(backgroundTaskJSONObject.getString("fileInProgress"));
			}
			JSONObject cursor = backgroundTaskJSONObject.getJSONObject("cursor");
			ResourceActionCursor resourceCursor = new ResourceActionCursor();
			// Each cursor field is a string that defaults to "". The source and destination
			// resources are parsed only when present.
			if (cursor != null) {
				JSONObject src  = getJsonObjectValue(cursor, "srcResource",null);
				if (src != null) {
					resourceCursor.setSrcResource(parseResourceInfo(src));
				}
				JSONObject dst  = getJsonObjectValue(cursor, "destResource",null);
				if (dst != null) {
					resourceCursor.setDestResource(parseResourceInfo(dst));
				}
				resourceCursor.bytesCount= getStringValue(cursor, "bytesCount", "");
				resourceCursor.filesCount= getStringValue(cursor, "filesCount", "");
				resourceCursor.newSuggestedName= getStringValue(cursor, "newSuggestedName", "");
				resourceCursor.newSuggestedNameDate= getStringValue(cursor, "newSuggestedNameDate", "");
				resourceCursor.totalBytes= getStringValue(cursor, "totalBytes", "");
				resourceCursor.totalFiles= getStringValue(cursor, "totalFiles","");
				resourceCursor.upperLevelUrl= getStringValue(cursor, "upperLevelUrl", "");
			}
			
			backgroundTaskStatus.setCursor(resourceCursor);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return backgroundTaskStatus;
	}

	/**
	 * The first <val> holds the rc. An rc of "1" throws INTERNAL_ERROR carrying the msg that
	 * follows it. Any other value, or "" when there is no <val>, is returned as is.
	 */
	public String parseBackgroundTask(final String res) throws EpicException {
		final String status = getSubString(res, "<val>(.+?(?=<\\/val>))");
		if (status.toLowerCase().equals("1")) {
			final String info = getSubString(res, "<val>1<\\/val><\\/att><att id=\"msg\"><val>(.*)<\\/val>");
			
			throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR, info);
		}

		return status;
	}
	/**
	 * Maps each corrected path to its lastModified string when status is exactly "OK", and to null
	 * otherwise. A failed lookup is therefore a present key with a null value, not an absent key.
	 * A duplicate path keeps its last entry, and a missing key throws MALFORMED_SERVER_RESPONSE
	 * with the parser's message.
	 */
	public HashMap<String,String> filesDatesRes(final String res) throws EpicException
	{
		HashMap<String,String> ret = new HashMap<String,String>();

		try
		{
		JSONArray resArray = new JSONArray(res);
		for (int i = 0; i<resArray.length();i++)
		{
			JSONObject obj = resArray.getJSONObject(i);
			String path = getCorrectedPath(obj.getString("path"));

			if (obj.getString("status").equals("OK"))
			{
				ret.put(path, obj.getString("lastModified"));
			}
			else
			{	 
				ret.put(path, null);
			}
		}
		return ret;
		}
		catch (JSONException e)
		{
			throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE,e.getMessage());			
		}
	}
	
	/**
	 * Removes the webdav prefix and its trailing slash, then passes the rest through
	 * StringUtils.decodeString.
	 */
	private String getCorrectedPath(String path) {
		return StringUtils.decodeString(path.replace("/ServicesPortal/webdav/", ""));
	}
}
