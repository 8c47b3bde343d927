/*
 * Fetches folder listings from the server. Parameters are built through the CommandHelper
 * formatter and wrapped in a command sent with the auth token to a fixed API address.
 * ServerCommands executes the command, and the parser turns the collected response text into a
 * FolderInfo. Searches ask for infinite depth and get a longer response timeout, while home
 * folders add a quick navigation pane parameter. The cacheOnly and shouldForceSend arguments and
 * the folder change listener are not used.
 */
package com.melterio.commands.folderFetcher;

import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.Mapper;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.CommandHelper;
import com.melterio.commands.ServerCommands;
import com.melterio.commands.StringOutputStream;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Session;

public class ServerFolderFetcher implements FolderFetcher
{
    /**
     * 600000 milliseconds, used only as the response timeout for search requests.
     */
    public static final int SEARCH_TIMEOUT = 10 * 60 * 1000;//10 minutes
    private static final String FETCH_FOLDER_ADDRESS = "/ServicesPortal/api?format=jsonext";
    /**
     * Prepended to every href; example: "Docs/Sub" becomes "/ServicesPortal/webdav/Docs/Sub".
     */
    private static final String HREF_PREFIX = "/ServicesPortal/webdav/";
    private final ServerCommands mServer;
    private final CommandHelper mCommandHelper;

    public ServerFolderFetcher(ServerCommands server, CommandHelper commandHelper)
    {
        mServer = server;
        mCommandHelper = commandHelper;
    }

    @Override
    public FolderInfo fetchFolder(String href, Integer startIndex, Integer numberOfItemsToFetch,
                                  String authToken, boolean shouldForceSend, String folderType, String passphrase,
                                  int sortMethod, boolean sortAscending, String searchQuery, boolean cacheOnly,
                                  Mapper theMapper) throws EpicException
    {
        String fullHref = getFullHref(href);

        // A plain listing asks for depth 1, the folder's direct children, while a search asks for
        // Infinity so the whole subtree is searched.
        String depth = searchQuery == null ? "1" : "Infinity";
        String fetchResourceParam = mCommandHelper.formatter.getCommonFetchResourceParam(fullHref, startIndex, folderType, passphrase, depth);
        // Without a limit, no limit parameter is added and the count is left to the server.
        if (numberOfItemsToFetch != null)
        {
            fetchResourceParam = mCommandHelper.formatter.addLimitToFetchResourceParam(fetchResourceParam, numberOfItemsToFetch);
        }
        if (searchQuery != null)
        {
            fetchResourceParam = mCommandHelper.formatter.addSearchQueryToFetchResourceParam(fetchResourceParam, searchQuery);
        }

        // Sort is always added, after any limit and search query, so it goes on the parameter
        // string last.
        fetchResourceParam = mCommandHelper.formatter.addSortToFetchResourceParam(fetchResourceParam, sortMethod, sortAscending);

        // The search query chooses both the depth above and which command builder, and so which
        // timeout, is used.
        return searchQuery != null ? getSearchFolderInfoFromServer(authToken, fetchResourceParam) :
                                     getFolderInfoFromServer(authToken, fetchResourceParam);
    }

    private String getFullHref(String href)
    {
        return HREF_PREFIX + href;
    }

    @Override
    public FolderInfo fetchHomeFolders(String href, String authToken,
                                       String folderType) throws EpicException
    {
        String fullHref = getFullHref(href);
        String depth = "1";
        // Home folders always start at index 0 with an empty passphrase, and get no limit or sort
        // parameters.
        String commonFetchResourceParam = mCommandHelper.formatter.getCommonFetchResourceParam(fullHref, 0, folderType, "", depth);        
        String fetchResourceParam = mCommandHelper
                .formatter.addQuickNavigationPaneToFetchResourceParam(commonFetchResourceParam);
        
        return getFolderInfoFromServer(authToken, fetchResourceParam);
    }

    @Override
    public void setFolderChangeListener(Session.FolderChangeListener folderChangeListener)
    {
        //Not in use by the ServerFolderFetcher
    }

    private FolderInfo getSearchFolderInfoFromServer(String authToken, String fetchResourceParam) throws EpicException
    {
        // Same command as a plain fetch; only its response timeout is changed afterward.
        CommandExecutor.Command command = getFolderInfoCommand(authToken, fetchResourceParam);

        //Search might be slow, so it gets a longer response timeout
        command.responseTimeout = SEARCH_TIMEOUT;

        return getFolderInfoExecute(command);
    }

    private FolderInfo getFolderInfoFromServer(String authToken, String fetchResourceParam) throws EpicException
    {
        return getFolderInfoExecute(getFolderInfoCommand(authToken, fetchResourceParam));
    }

    /**
     * Builds an unexecuted command; the StringOutputStream collects the response body so it can be
     * read as text after execution.
     */
    private CommandExecutor.Command getFolderInfoCommand(String authToken, String fetchResourceParam)
    {
        CommandExecutor.Command command = new CommandExecutor.Command();
        command.authKey = authToken;
        command.cmdAddress = FETCH_FOLDER_ADDRESS;
        command.cmdParams = mCommandHelper.formatter.fetchFolderCmd(fetchResourceParam);
        command.responseBodyStream = new StringOutputStream();
        return command;
    }

    private FolderInfo getFolderInfoExecute(CommandExecutor.Command command) throws EpicException
    {
        // Has to run before the body is read, because the response stream is filled during
        // execution.
        mServer.executeWithExceptionHandling(command);
        String fetchFolderRes = command.responseBodyStream.toString();

        // The parser returns the FolderInfo that CachedFolderFetcher then caches and merges.
        return mCommandHelper.parser.fetchFolderRes(fetchFolderRes);
    }
}
