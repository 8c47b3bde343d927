package com.melterio.commands;

import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commands.folderFetcher.CachedFolderFetcher;
import com.melterio.commands.folderFetcher.FolderInfoCache;
import com.melterio.commands.folderFetcher.ServerFolderFetcher;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Server;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Builds a ServerCommands for the address the user typed, with a cached folder fetcher sharing
 * one FolderInfoCache.
 */
public class ServerCommandFactory implements Server.Factory {

    private final CommandExecutor mCommandExecutor;
    private final FolderInfoCache mFolderInfoCache;
    /**
     * There is one of these per factory, so the background folder tasks of every server the
     * factory creates share a single thread.
     */
    private final FolderFetcher.AsyncFolderFetcher mAsyncFolderFetcher = new BackgroundThreadFolderFetcher();

    public ServerCommandFactory(CommandExecutor commandExecutor, FolderInfoCache folderInfoCache) {
        mCommandExecutor = commandExecutor;
        mFolderInfoCache = folderInfoCache;
    }

    /**
     * Returns null when the address has no host.
     */
    @Override
    public Server createServer(String serverAddress) {
        String serverUrl = toServerUrl(serverAddress);
        if (serverUrl == null) {
            return null;
        }
        // The server and its fetcher share this helper, so both format requests and parse
        // responses the same way.
        CommandHelper commandHelper = new CommandHelper();
        ServerCommands server = new ServerCommands(serverUrl, mCommandExecutor, commandHelper);
        FolderFetcher serverFolderFetcher = new ServerFolderFetcher(server, commandHelper);
        server.setFolderFetcher(new CachedFolderFetcher(serverFolderFetcher, mAsyncFolderFetcher, mFolderInfoCache));
        return server;
    }

    /**
     * "host", "host:port" or a URL give "https://host[:port]"; any path is dropped.
     */
    static String toServerUrl(String address) {
        if (address == null) {
            return null;
        }
        String url = address.trim();
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        try {
            URL parsed = new URL(url);
            if (parsed.getHost().isEmpty()) {
                return null;
            }
            return "https://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Runs the cached fetcher's refreshes and prefetches one at a time on a daemon thread.
     */
    private static class BackgroundThreadFolderFetcher implements FolderFetcher.AsyncFolderFetcher {
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "FolderFetcher");
                // A daemon thread does not keep the JVM running when only queued folder tasks
                // remain.
                thread.setDaemon(true);
                return thread;
            }
        });

        @Override
        public void runBackgroundTask(final BackgroundTask task) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    task.run();
                }
            });
        }
    }
}
