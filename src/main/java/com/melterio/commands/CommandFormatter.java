/*
 * Builds portal command bodies as URL-encoded strings and wraps them in URLENCODE Requests. Each
 * command body starts with its "name" field, and each parameter is added through field, which
 * encodes the value and turns null into an empty value. Folder fetches are built in steps:
 * getCommonFetchResourceParam returns a plain string, each add method appends one more field, and
 * fetchFolderCmd wraps the finished string. The class keeps no state, so one instance can build
 * any number of commands.
 */
package com.melterio.commands;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.commandexecutor.CommandExecutor.Format;
import com.melterio.commandexecutor.CommandExecutor.Request;
import com.melterio.epics.copy.CopyResource.CopyMoveType;
import com.melterio.epics.rename.RenameResourceParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the bodies of portal commands: URL-encoded forms whose "name" field names the command,
 * e.g. "name=getTaskStatus&amp;task=servers%2Fmain%2FbgTasks%2F3". Hrefs are sent as the client
 * holds them, with the webdav prefix.
 */
public class CommandFormatter {

    /**
     * Uses form encoding through URLEncoder, so a space becomes "+" and "/" becomes "%2F", and
     * null is encoded as the empty string. Every JVM must support UTF-8, so the catch does not run
     * in practice.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keys go in unencoded and every field starts with "&", so the command name must come first.
     * Values pass through toString: field("start", 0) gives "&start=0", field("ascending", true)
     * gives "&ascending=true", and a null value gives "&start=".
     */
    private static String field(String key, Object value) {
        return "&" + key + "=" + encode(value == null ? null : value.toString());
    }

    private static Request form(String body) {
        return new Request(Format.URLENCODE, body);
    }

    /**
     * A null body makes the executor send a GET with no form.
     */
    public Request publicInfoCmd() {
        return new Request(Format.URLENCODE, null);
    }

    public Request attachCmd(String username, String password, String deviceID, String deviceVendor,
                             String deviceType, String registrationCode) {
        return form("name=attach" + field("username", username) + field("password", password)
                + field("deviceId", deviceID) + field("deviceVendor", deviceVendor)
                + field("deviceType", deviceType) + field("activationCode", registrationCode));
    }

    public Request loginCmd(String username, String sharedSecret) {
        return form("name=login" + field("username", username) + field("sharedSecret", sharedSecret));
    }

    public Request getSessionParamsCmd() {
        return form("name=getSessionParams");
    }

    public Request createNewFolderCmd(String parentHref, String folderName) {
        return form("name=createFolder" + field("parent", parentHref) + field("folderName", folderName));
    }

    /**
     * Each item adds one path field, in list order, prefixed with the webdav root: href "a b/c"
     * becomes "&path=%2FServicesPortal%2Fwebdav%2Fa+b%2Fc". An empty list sends only the command
     * name.
     */
    public Request getFilesLastUpdate(ArrayList<ItemInfo> items) {
        StringBuilder body = new StringBuilder("name=getFilesDates");
        for (ItemInfo item : items) {
            body.append(field("path", "/ServicesPortal/webdav/" + item.href));
        }
        return form(body.toString());
    }

    public Request updateMobileInfoCmd(String version, String hostname, String osName, String uniqueId, String platform) {
        return form("name=updateMobileInfo" + field("version", version) + field("hostname", hostname)
                + field("osName", osName) + field("uniqueId", uniqueId) + field("platform", platform));
    }

    /**
     * baseUrl and each srcHref are joined as plain strings before encoding, so any separator
     * between them must already be in one of the two.
     */
    public Request deleteResourcesCommand(String baseUrl, List<SourceDestinationParam> params) {
        StringBuilder body = new StringBuilder("name=deleteResources");
        for (SourceDestinationParam param : params) {
            body.append(field("src", baseUrl + param.srcHref));
        }
        return form(body.toString());
    }

    /**
     * A retry after a name conflict carries the cursor's handler: Rename, Override or Skip.
     */
    public Request copyMoveResourcesCommand(String baseUrl, List<SourceDestinationParam> params,
                                            ResourceActionCursor cursor, CopyMoveType copyMoveType) {
        // Only MOVE sends moveResources; COPY and a null type both send copyResources. Each param
        // adds a src field and then a dst field, so the pairs stay interleaved in list order.
        StringBuilder body = new StringBuilder(copyMoveType == CopyMoveType.MOVE ? "name=moveResources" : "name=copyResources");
        for (SourceDestinationParam param : params) {
            body.append(field("src", baseUrl + param.srcHref)).append(field("dst", baseUrl + param.dstHref));
        }
        // The handler field is added only when the cursor holds one, so a first attempt sends
        // none.
        if (cursor != null && cursor.handler != null) {
            body.append(field("handler", cursor.handler));
        }
        return form(body.toString());
    }

    public Request renameResourcesCommand(String baseUrl, List<SourceDestinationParam> params, ResourceActionCursor cursor) {
        StringBuilder body = new StringBuilder("name=renameResources");
        for (SourceDestinationParam param : params) {
            // Every param must be a RenameResourceParam; any other subtype throws
            // ClassCastException here.
            body.append(field("src", baseUrl + param.srcHref)).append(field("newName", ((RenameResourceParam) param).newName));
        }
        if (cursor != null && cursor.handler != null) {
            body.append(field("handler", cursor.handler));
        }
        return form(body.toString());
    }

    /**
     * A null expirationDate sends "expiration=" with an empty value.
     */
    public Request createPublicLink(String baseUrl, String href, String accessMode, String expirationDate) {
        return form("name=createPublicLink" + field("href", baseUrl + href) + field("accessMode", accessMode)
                + field("expiration", expirationDate));
    }

    public Request getTaskStatus(String task) {
        return form("name=getTaskStatus" + field("task", task));
    }

    public Request validatePassphrase(String passphrase) {
        return form("name=validatePassphrase" + field("passphrase", passphrase));
    }

    /**
     * All five fields are always present, even when empty; a null startIndex gives "&start=".
     */
    public String getCommonFetchResourceParam(String fullHref, Integer startIndex, String folderType, String passphrase, String depth) {
        return "name=fetchResources" + field("href", fullHref) + field("start", startIndex) + field("folderType", folderType)
                + field("passphrase", passphrase) + field("depth", depth);
    }

    /**
     * Each add method appends one field to the string it is given and returns the longer string,
     * so calling one twice repeats its key.
     */
    public String addLimitToFetchResourceParam(String fetchResourceParam, Integer limit) {
        return fetchResourceParam + field("limit", limit);
    }

    public String addSearchQueryToFetchResourceParam(String fetchResourceParam, String query) {
        return fetchResourceParam + field("search", query);
    }

    /**
     * sortMethod: 0 name, 1 size, 2 last modified.
     */
    public String addSortToFetchResourceParam(String fetchResourceParam, int sortMethod, boolean ascending) {
        // With sortMethod 2 and ascending false, this appends "&sort=2&ascending=false".
        return fetchResourceParam + field("sort", sortMethod) + field("ascending", ascending);
    }

    public String addQuickNavigationPaneToFetchResourceParam(String fetchResourceParam) {
        return fetchResourceParam + field("quickNavigation", true);
    }

    /**
     * Expects the finished fetch string, after any add steps, as the form body.
     */
    public Request fetchFolderCmd(String fetchResourceParam) {
        return form(fetchResourceParam);
    }
}
