/*
 * Runs the public, unauthenticated commands of one portal. Each command gets a fresh
 * StringOutputStream, is sent through executeWithExceptionHandling, and then its status and UTF-8
 * body text go to the shared parser. login turns the parsed session cookie into a SessionCommands
 * that receives this server, the same CommandHelper and the folder fetcher. setFolderFetcher must
 * be called before login, getFolderFetcher or setFolderChangeListener, since each of these reads
 * the field as it stands; setFolderChangeListener throws NullPointerException while the field is
 * unset.
 */
package com.melterio.commands;

import com.melterio.basic.EpicException;
import com.melterio.commandexecutor.CommandExecutor;
import com.melterio.commandexecutor.CommandExecutor.Command;
import com.melterio.commandexecutor.CommandExecutor.Response;
import com.melterio.httpcommandexecuter.CertificateExceptionWithInvalidThumbprint;
import com.melterio.pluginsInterfaces.FolderFetcher;
import com.melterio.pluginsInterfaces.Server;
import com.melterio.pluginsInterfaces.Session;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * One portal, addressed as "https://host:port": public info, attach and login, and the transport
 * for every command of its sessions.
 */
public class ServerCommands implements Server {
    private static final String PUBLIC_INFO_ADDRESS = "/ServicesPortal/public/info?format=jsonext";
    private static final String ATTACH_ADDRESS = "/ServicesPortal/public/attach";
    private static final String LOGIN_ADDRESS = "/ServicesPortal/public/login";

    private final String mServerUrl;
    private final CommandExecutor mCommandExecutor;
    private final CommandHelper mCommandHelper;
    private FolderFetcher mFolderFetcher;

    public ServerCommands(String serverUrl, CommandExecutor commandExecutor, CommandHelper commandHelper) {
        mServerUrl = serverUrl;
        mCommandExecutor = commandExecutor;
        mCommandHelper = commandHelper;
    }

    void setFolderFetcher(FolderFetcher folderFetcher) {
        mFolderFetcher = folderFetcher;
    }

    @Override
    public PublicInfoParams getPublicInfo() throws EpicException {
        Command command = makeCommand(PUBLIC_INFO_ADDRESS, mCommandHelper.formatter.publicInfoCmd());
        Response response = executeWithExceptionHandling(command);
        // The body is read only after execute returns, once the executor has streamed all of it
        // into the command's stream.
        return mCommandHelper.parser.publicInfoRes(response, command.responseBodyStream.toString());
    }

    @Override
    public Session login(String username, String sharedSecret) throws EpicException {
        Command command = makeCommand(LOGIN_ADDRESS, mCommandHelper.formatter.loginCmd(username, sharedSecret));
        Response response = executeWithExceptionHandling(command);
        String sessionCookie = mCommandHelper.parser.loginRes(command.responseBodyStream.toString(), response);
        // A null or empty cookie from the parser means no session was created, even if the status
        // was a success.
        if (sessionCookie == null || sessionCookie.isEmpty()) {
            throw new EpicException(EpicException.EpicErrorCode.SESSION_CREATION_FAILED);
        }
        return new SessionCommands(this, sessionCookie, mCommandHelper, mFolderFetcher);
    }

    @Override
    public AttachParams attach(String username, String password, String deviceID, String deviceVendor,
                               String deviceType, String registrationCode) throws EpicException {
        Command command = makeCommand(ATTACH_ADDRESS, mCommandHelper.formatter.attachCmd(username, password,
                deviceID, deviceVendor, deviceType, registrationCode));
        Response response = executeWithExceptionHandling(command);
        return mCommandHelper.parser.attachServerRes(response, command.responseBodyStream.toString());
    }

    @Override
    public FolderFetcher getFolderFetcher() {
        return mFolderFetcher;
    }

    @Override
    public void setFolderChangeListener(Session.FolderChangeListener listener) {
        mFolderFetcher.setFolderChangeListener(listener);
    }

    /**
     * No authKey is set, so these commands go without a session cookie, and responseTimeout stays
     * 0, which keeps the executor's default read timeout.
     */
    private Command makeCommand(String address, CommandExecutor.Request request) {
        Command command = new Command();
        command.cmdAddress = address;
        command.cmdParams = request;
        command.responseBodyStream = new StringOutputStream();
        return command;
    }

    /**
     * Returns the response whatever its status. A certificate the user may allow gives SSL_ERROR
     * with its thumbprint; any other TLS failure SSL_ERROR without data.
     */
    public Response executeWithExceptionHandling(Command command) throws EpicException {
        try {
            return mCommandExecutor.execute(mServerUrl, command);
        } catch (IOException e) {
            throw toEpicException(e);
        }
    }

    private static EpicException toEpicException(IOException e) {
        // The whole cause chain is searched, so a thumbprint exception wrapped inside an
        // SSLException still yields its thumbprint. This check must stay ahead of the SSLException
        // test, which would otherwise win.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateExceptionWithInvalidThumbprint) {
                return new EpicException(EpicException.EpicErrorCode.SSL_ERROR,
                        ((CertificateExceptionWithInvalidThumbprint) cause).getThumbprint());
            }
        }
        // The JVM's HttpsURLConnection reports a rejected host name as a plain IOException.
        if (e instanceof SSLException || String.valueOf(e.getMessage()).startsWith("HTTPS hostname wrong")) {
            return new EpicException(EpicException.EpicErrorCode.SSL_ERROR);
        }
        // Unlike the thumbprint check, this check and the timeout check look only at e itself, not
        // at its causes.
        if (e instanceof UnknownHostException) {
            return new EpicException(EpicException.EpicErrorCode.UNKNOWN_HOST);
        }
        if (e instanceof SocketTimeoutException) {
            return new EpicException(EpicException.EpicErrorCode.CONNECTION_TIMEOUT);
        }
        // Any other IOException becomes a NETWORK_ERROR carrying its message, which may be null.
        return new EpicException(EpicException.EpicErrorCode.NETWORK_ERROR, e.getMessage());
    }
}
