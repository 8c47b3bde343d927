/*
 * Runs the login sequence as a chain of EpicRunner requests whose callbacks choose the next step.
 * It starts the app. If the user is already signed in, it loads session parameters and the home
 * folder and opens the file browser. Otherwise it asks the UI for a server address, resolves the
 * server type, and then signs in with credentials or shows web or user/password login. The
 * credentials that screen collects come back through whichever OnGotAttachCredentialsHandler is
 * installed, and they lead to sign-in and the welcome screen. The three UI action references are
 * shared by all steps. loginFlowStartApp must be called first, because it sets the LoginUIActions
 * that every step after it uses.
 */
package com.melterio.MELTERIOMobile;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.epics.getSessionParams.GetSessionParams;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.resolveServer.ResolveServer;
import com.melterio.epics.signIn.SignIn;
import com.melterio.epics.startApp.StartApp;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Drives login by sending requests through EpicRunner and calling back into up to three UI roles,
 * each of which may be set or left null.
 */
public class LoginFlow
{
    /**
     * Implemented by the hosting screen, which is LoginActivity in this code.
     */
    public interface LoginUIActions
    {
        void startWebLoginUI();
        void getServerAddress(OnServerAddressResolvedHandler handler);

        void openFileBrowserUI();
        void openWelcomeFragmentUI(SignIn.Response signInResponse);
        void handleException(EpicException.EpicErrorCode errorCode, String errorData);

        void setOnGotAttachCredentialsHandler(OnGotAttachCredentialsHandler handler);
    }

    public interface UserPasswordUIActions
    {
        void onServerTypeResolved(boolean isServerResolved);
        void signInResponseHandler(SignIn.Response signInResponse);
        void exceptionHandler(EpicException.EpicErrorCode errorCode, String errorData);
    }

    public interface ServerResolverUIActions
    {
        void onServerTypeResolved();
        void startUserAndPasswordUI();
        void handleResolveServerException(EpicException.EpicErrorCode errorCode, String errorData);
    }

    public interface OnGotAttachCredentialsHandler
    {
        void gotAttachCredentials(String userName, String password, String activationToken);
    }

    public interface OnServerAddressResolvedHandler
    {
        void serverAddressResolved(String serverAddress);
    }

    /**
     * Inner so its prebuilt handlers can call resolveServerType and startSignIn on the enclosing
     * flow.
     */
    public class LoginFlowSteps
    {
        /**
         * Resolves without credentials, so the resolve callback shows a login UI instead of
         * signing in.
         */
        public OnServerAddressResolvedHandler SERVER_ADDRESS_RESOLVED = new OnServerAddressResolvedHandler() {
            @Override
            public void serverAddressResolved(String serverAddress) {
                resolveServerType(serverAddress, null, null, null);
            }
        };

        /**
         * Installed after the server type is known, so credentials go straight to sign-in.
         */
        public OnGotAttachCredentialsHandler GOT_ATTACHED_CREDENTIALS = new OnGotAttachCredentialsHandler() {
            @Override
            public void gotAttachCredentials(String userName, String password, String activationCode) {
                startSignIn(userName, password, activationCode);
            }
        };

        /**
         * Installed at app start, when no server has been resolved. It resolves the stored address
         * first, and then the resolve callback signs in.
         */
        public OnGotAttachCredentialsHandler GOT_ATTACHED_CREDENTIALS_NEED_TO_RESOLVE_SERVER = new OnGotAttachCredentialsHandler() {
            @Override
            public void gotAttachCredentials(String userName, String password, String activationCode) {
                UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);
                String serverAddress = userParamsStorage.getServerAddress();
                resolveServerType(serverAddress, userName, password, activationCode);
            }
        };
    }

    private Mapper                          mMapper;
    private LoginUIActions                  mLoginUIActions;
    private UserPasswordUIActions           mUserPasswordUIActions;
    private ServerResolverUIActions         mServerResolverUIActions;
    public LoginFlowSteps                   mLoginFlowSteps;

    public LoginFlow(Mapper mapper) {
        mMapper = mapper;
        mLoginFlowSteps = new LoginFlowSteps();
    }

    public void setUserPasswordUIActions(UserPasswordUIActions uiActions) {
        mUserPasswordUIActions = uiActions;
    }

    public void setServerResolverUIActions(ServerResolverUIActions uiActions) {
        mServerResolverUIActions = uiActions;
    }

    /**
     * Sends StartApp. If the user is signed in, it fetches session parameters and opens the file
     * browser. Otherwise the UI is asked for a server address, and the answer is passed to
     * SERVER_ADDRESS_RESOLVED.
     */
    public void loginFlowStartApp(final LoginUIActions loginUIActions) {
        mLoginUIActions = loginUIActions;

        mLoginUIActions.setOnGotAttachCredentialsHandler(mLoginFlowSteps.GOT_ATTACHED_CREDENTIALS_NEED_TO_RESOLVE_SERVER);

        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);

        StartApp.Request startAppRequest = new StartApp.Request();

        epicRunner.handleRequest(startAppRequest, mMapper, new EpicRunner.ResponseHandler<StartApp.Response>() {
            @Override
            public void handleResponse(final StartApp.Response theResponse) {
                if (theResponse.isSignedIn) {
                    getSessionParams(loginUIActions);
                    mLoginUIActions.openFileBrowserUI();
                } else {
                    mLoginUIActions.getServerAddress(mLoginFlowSteps.SERVER_ADDRESS_RESOLVED);
                }
            }

            // Only SIGNED_OFFLINE opens the file browser, and every other code,
            // INVALID_CREDENTIALS included, asks for a server address. In each case the error is
            // then also reported to the UI.
            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                if (EpicException.EpicErrorCode.INVALID_CREDENTIALS != errorCode) {
                    if (EpicException.EpicErrorCode.SIGNED_OFFLINE == errorCode) {
                        mLoginUIActions.openFileBrowserUI();
                    } else {
                        mLoginUIActions.getServerAddress(mLoginFlowSteps.SERVER_ADDRESS_RESOLVED);
                    }
                } else {
                    mLoginUIActions.getServerAddress(mLoginFlowSteps.SERVER_ADDRESS_RESOLVED);
                }

                mLoginUIActions.handleException(errorCode, errorData);
            }
        });
    }

    /**
     * Sends SignIn with user, password and activation code. On success, the user/password screen,
     * if set, is told first, then the welcome screen opens. A failure goes only to that screen,
     * and only when it is set.
     */
    private void startSignIn(final String userName, final String password, final String activationCode) {
        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);

        SignIn.Request signInRequest = new SignIn.Request();
        signInRequest.ssoActivationCode = activationCode;
        signInRequest.userName          = userName;
        signInRequest.password          = password;

        epicRunner.handleRequest(signInRequest, mMapper, new EpicRunner.ResponseHandler<SignIn.Response>() {
            @Override
            public void handleResponse(final SignIn.Response theResponse){
                if(mUserPasswordUIActions != null)
                    mUserPasswordUIActions.signInResponseHandler(theResponse);

                mLoginUIActions.openWelcomeFragmentUI(theResponse);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                if (mUserPasswordUIActions != null)
                    mUserPasswordUIActions.exceptionHandler(errorCode, errorData);
            }
        });
    }

    /**
     * Sends ResolveServer for the address. With credentials it signs in. Without them it installs
     * GOT_ATTACHED_CREDENTIALS and opens web login or the user/password UI, so
     * mServerResolverUIActions must be set before a resolve without credentials.
     */
    public void resolveServerType(final String serverAddress,
                                  final String user,
                                  final String password,
                                  final String activationCode){
        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);

        ResolveServer.Request resolveServerRequest = new ResolveServer.Request();
        resolveServerRequest.serverAddress = serverAddress;

        epicRunner.handleRequest(resolveServerRequest, mMapper, new EpicRunner.ResponseHandler<ResolveServer.Response>() {
            @Override
            public void handleResponse(final ResolveServer.Response theResponse) {
                // Counts as resolved only with a non-null response that has a non-null serverName.
                final boolean isServerResolved = ((theResponse != null) && (theResponse.serverName != null));
                // With credentials, sign-in goes ahead even if the server did not resolve. The
                // user/password screen is told only when it is set.
                if (haveCredentials(user, password, activationCode)) {
                    if (mUserPasswordUIActions != null)
                        mUserPasswordUIActions.onServerTypeResolved(isServerResolved);

                    mLoginFlowSteps.GOT_ATTACHED_CREDENTIALS.gotAttachCredentials(user, password, activationCode);
                } else {
                    mLoginUIActions.setOnGotAttachCredentialsHandler(mLoginFlowSteps.GOT_ATTACHED_CREDENTIALS);

                    // Web login requires both a resolved server and hasWebSSO, so an unresolved
                    // server always falls back to user/password.
                    boolean useWebLogin = isServerResolved && theResponse.hasWebSSO;
                    mServerResolverUIActions.onServerTypeResolved();

                    if (useWebLogin)
                        mLoginUIActions.startWebLoginUI();
                    else
                        mServerResolverUIActions.startUserAndPasswordUI();
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                if (haveCredentials(user, password, activationCode)) {
                    // Without a user/password screen the error goes to the login activity.
                    if (mUserPasswordUIActions != null)
                        mUserPasswordUIActions.exceptionHandler(errorCode, errorData);
                    else
                        mLoginUIActions.handleException(errorCode, errorData);
                } else {
                    onServerResolvedError(errorCode, errorData);
                }
            }
        });
    }

    /**
     * Sends GetSessionParams and then OpenFolder for the personal home folder without waiting
     * between them. Only session-parameter errors are reported to the given UI.
     */
    public void getSessionParams(final LoginUIActions startAppUIActions) {
        EpicRunner epicRunner = mMapper.getValueForKey(EpicRunner.class);
        GetSessionParams.Request getSessionParamsRequest = new GetSessionParams.Request();
        epicRunner.handleRequest(getSessionParamsRequest, mMapper, new EpicRunner.ResponseHandler<GetSessionParams.Response>() {
            @Override
            public void handleResponse(GetSessionParams.Response theResponse) {
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                startAppUIActions.handleException(errorCode, errorData);
            }
        });

        OpenFolder.Request getHomeFolderRequest = new OpenFolder.Request();

        getHomeFolderRequest.pathToOpen = "";
        getHomeFolderRequest.getHomeFolder = true;
        getHomeFolderRequest.folderType = OpenFolder.FolderType.PERSONAL;
        getHomeFolderRequest.mode = OpenFolder.Mode.START;

        epicRunner.handleRequest(getHomeFolderRequest, mMapper, new EpicRunner.ResponseHandler<OpenFolder.Response>() {
            @Override
            public void handleResponse(final OpenFolder.Response theResponse) {

                // Stores the href of the first folder whose scope is "Personal" and stops there;
                // if no item matches, nothing is stored.
                for (ItemInfo itemInfo:theResponse.folderInfo.items) {
                    if (itemInfo.isFolder && itemInfo.scope.equals("Personal")) {
                        UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);
                        userParamsStorage.storeHomeFolder(itemInfo.href);
                        break;
                    }
                }
            }
        });
    }

    /**
     * && binds tighter than ||, so an activation code alone is enough. User "a" with a null
     * password and null code gives false, and the same user with code "x" gives true.
     */
    private boolean haveCredentials(String user, String password, String activationCode){
        return ((user != null) && (password != null) || (activationCode != null));
    }

    /**
     * Hands resolve errors that came without credentials to the server resolver screen, which must
     * be set.
     */
    private void onServerResolvedError(EpicException.EpicErrorCode errorCode, String errorData){
        mServerResolverUIActions.handleResolveServerException(errorCode, errorData);
    }
}
