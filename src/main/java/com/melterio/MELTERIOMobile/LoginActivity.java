/*
 * Runs the login screen: it shows a splash fragment, starts a LoginFlow and swaps fragments inside
 * R.id.loginFragment as the flow calls back through LoginUIActions. onResume builds the flow,
 * picks the first screen after the splash, shows any logout explanation, then starts the app
 * check. The flow later calls getServerAddress or openFileBrowserUI, and each keeps the splash up
 * for at least 500 ms. mOnSaveInstanceStateWasCalled is shared by every fragment change and stops
 * commits once the state is saved. Two Handlers carry delayed work, and they are cancelled on save
 * and on reset.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;

import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.signIn.SignIn;
import com.melterio.exteranlServices.ExternalServicesListener;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.views.MelterioAlertDialog;

/**
 * Acts as the LoginUIActions of its own LoginFlow, which it passes in through
 * loginFlowStartApp(this).
 */
public class LoginActivity extends MelterioActivity implements LoginFlow.LoginUIActions {
    /**
     * Keys of the bundle that getLogoutExplanationIntent builds and handleLogoutExplanation reads
     * back, so both sides must use the same constants.
     */
    private final static String BUTTON_TEXT = "buttonText";
    private final static String MESSAGE = "message";
    private final static String HEADER = "header";
    private final static String LOGOUT_EXPLANATION = "logoutExplanation";

    /**
     * Builds an intent that reopens this activity with a header, message and button text packed in
     * one nested bundle, which onResume shows as a dialog.
     */
    public static Intent getLogoutExplanationIntent(Context context, String header, String message, String buttonText) {
        Bundle logoutExplanation = new Bundle();
        logoutExplanation.putString(HEADER, header);
        logoutExplanation.putString(MESSAGE, message);
        logoutExplanation.putString(BUTTON_TEXT, buttonText);

        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LOGOUT_EXPLANATION, logoutExplanation);
        return intent;
    }

    /**
     * Minimum splash time in milliseconds, measured from mStartTime.
     */
    private static final int SPLASH_SCREEN_DURATION_TIME = 500;
    /**
     * If nothing cancels it first, a "connection slow" toast appears after this many milliseconds.
     */
    public static final int CONNECTION_SLOW_MESSAGE_DELAY = 5000;
    /**
     * Cleared in onStart and set in onSaveInstanceState; while true, no fragment transaction is
     * committed.
     */
    private boolean mOnSaveInstanceStateWasCalled;
    private Fragment mSplashScreenFragment;
    private Fragment mFirstFragmentAfterSplashScreen;
    /**
     * Stored by getServerAddress; nothing in this class calls it.
     */
    public LoginFlow.OnServerAddressResolvedHandler mServerAddressResolvedHandler;
    private LoginFlow.OnGotAttachCredentialsHandler mOnGotAttachCredentialsHandler;
    /**
     * Runs the delayed switch away from the splash; it is recreated on each getServerAddress or
     * openFileBrowserUI call.
     */
    private Handler mPostDelayedHandler;
    private Handler mConnectionSlowHandler;
    private LoginFlow mLoginFlow;
    /**
     * Time that loginFlowStartApp is called; it is used to work out how much splash time is left.
     */
    private long mStartTime;

    /**
     * Finishes at once when a transfer-file message is pending, so that message is handled without
     * the login UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        ExternalServicesListener externalServicesNotifications = getMapper().getValueForKey(ExternalServicesListener.class);
        // Only peeks, so the message stays pending for whoever consumes it.
        boolean havePendingTransferFileMsg = externalServicesNotifications.peekPendingMessage("com.good.gdservice.transfer-file");
        if (havePendingTransferFileMsg) {
            Logger.log(Log.VERBOSE, "GDTransferFileService", "LoginActivity finish");
            finish();
        } else if (!isAuthorized()) {
        }
    }

    /**
     * Clearing the flag here allows fragment commits again after a save-and-return cycle.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mOnSaveInstanceStateWasCalled = false;

        // Without authorization, or while a PIN check is due, no flow is created, and onResume
        // stops at the same test.
        if(!isAuthorized() || shouldValidatePinCode()){
            return;
        }

        mLoginFlow = new LoginFlow(getMapper());
    }

    /**
     * Sets up the whole login screen each time the activity resumes, unless a transfer-file
     * message is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isAuthorized() || shouldValidatePinCode()){
            return;
        }

        ExternalServicesListener externalServicesNotifications = getMapper().getValueForKey(ExternalServicesListener.class);
        boolean havePendingTransferFileMsg = externalServicesNotifications.peekPendingMessage("com.good.gdservice.transfer-file");
        if (havePendingTransferFileMsg) {
            Logger.log(Log.VERBOSE, "GDTransferFileService", "Have pending transfer message, finish the LoginActivity");
            finish();
        } else {
            // mLoginFlow must exist before setFirstFragmentAfterSplashScreen, which hands it the
            // user/password fragment.
            if (mLoginFlow == null)
                mLoginFlow = new LoginFlow(getMapper());

            setFirstFragmentAfterSplashScreen();

            handleLogoutExplanation();
            initSettingsDefaultValues();

            // Must be assigned before any changeFragment call, since changeFragment compares
            // against it.
            mSplashScreenFragment = new SplashScreenFragment();
            if(!shouldValidatePinCode())
                changeFragment(mSplashScreenFragment, false);

            // Cancelled in getServerAddress, openFileBrowserUI, onSaveInstanceState and
            // resetActivity; otherwise the toast shows after 5000 ms.
            mConnectionSlowHandler = new Handler();
            mConnectionSlowHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToastMessage(getString(R.string.connectionSlow));
                }
            }, CONNECTION_SLOW_MESSAGE_DELAY);

            mStartTime = System.currentTimeMillis();
            // Called last, so the start time, the first fragment and the splash are all ready for
            // the flow's callbacks.
            mLoginFlow.loginFlowStartApp(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Goes back one fragment when the back stack has entries and closes the activity otherwise.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
        else {
            finish();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blocks later fragment commits, and dropping the pending Runnables stops delayed fragment
        // changes and the slow toast from running after the save.
        mOnSaveInstanceStateWasCalled = true;

        if (mPostDelayedHandler != null) {
            mPostDelayedHandler.removeCallbacksAndMessages(null);
        }

        if (mConnectionSlowHandler != null) {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
        }
    }

    public LoginFlow getLoginUIFlows() {
        return mLoginFlow;
    }

    /**
     * Cancels and drops both handlers, then restarts this activity with its current intent; the
     * zero transitions around finish suppress the close and open animations.
     */
    public void resetActivity() {
        if (mPostDelayedHandler != null) {
            mPostDelayedHandler.removeCallbacksAndMessages(null);
            mPostDelayedHandler = null;
        }

        if (mConnectionSlowHandler != null) {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
            mConnectionSlowHandler = null;
        }

        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    protected boolean shouldNotifyOffline() {
        return false;
    }

    /**
     * Replaces the content of R.id.loginFragment, tagging the fragment with its class name and
     * using the same name for the back-stack entry; it does nothing once the state is saved.
     */
    private void changeFragment(Fragment newFragmentToShow, boolean addToBackStack) {
        if (mOnSaveInstanceStateWasCalled) {
            Logger.log(Log.DEBUG, "Login","onSaveInstanceStateWasCallled was called");
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        //Add animation to the dialogs if its not the first screen
        if(!mSplashScreenFragment.equals(newFragmentToShow))
            fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

        String newFragmentName = newFragmentToShow.getClass().getName();

        if(addToBackStack)
        {
            fragmentTransaction.addToBackStack(newFragmentName);
        }

        fragmentTransaction.replace(R.id.loginFragment, newFragmentToShow, newFragmentName);
        fragmentTransaction.commit();

        // When the server-address screen appears, this marks the test idling resource ready.
        if (newFragmentName.contains("LoginServerAddressFragment")) {
            IdlingResourceTestsSync idlingResource =
                    this.getMapper().getValueForKey(IdlingResourceTestsSync.class);
            idlingResource.resourceIsReady("LoginServerAddressFragment");
        }
    }

    /**
     * Chooses the first screen after the splash. With a server address from resources or from
     * storage, the choice is web login or user/password login. With none, it is the server address
     * entry screen.
     */
    private void setFirstFragmentAfterSplashScreen() {
        Bundle extras = new Bundle();
        // True only when the resource text, lowercased, equals "true".
        Boolean hasWebSso = getResources().getString(R.string.predefinedServerAddressHasWebSso, "false").toLowerCase().equals("true");
        String predefinedServerAddress =  getResources().getString(R.string.predefinedServerAddress);
        UserParamsStorage userParamsStorage = getMapper().getValueForKey(UserParamsStorage.class);
        if ((predefinedServerAddress == null) || (predefinedServerAddress.isEmpty())) {
            predefinedServerAddress = userParamsStorage.getServerAddress();
        }

        // Store the address with a single "https://" prefix
        if ((predefinedServerAddress != null) && (!predefinedServerAddress.isEmpty())) {
            predefinedServerAddress = predefinedServerAddress.replace("https://", "");
            predefinedServerAddress = "https://" + predefinedServerAddress;
            userParamsStorage.storeServerAddress(predefinedServerAddress);

            // The chosen fragment is registered with the flow as its UserPasswordUIActions so it
            // gets sign-in results.
            if(hasWebSso) {
                WebLoginFragment webLoginFragment = new WebLoginFragment();
                mFirstFragmentAfterSplashScreen = webLoginFragment;
                mLoginFlow.setUserPasswordUIActions(webLoginFragment);
            } else {
                LoginUserPasswordFragment loginUserPasswordFragment = new LoginUserPasswordFragment();
                mFirstFragmentAfterSplashScreen = loginUserPasswordFragment;
                mLoginFlow.setUserPasswordUIActions(loginUserPasswordFragment);
            }
            extras.putBoolean("showPrev", true);
            mFirstFragmentAfterSplashScreen.setArguments(extras);
        } else {
            // No address is known, so the user must enter one; this fragment is not registered
            // with the flow here.
            mFirstFragmentAfterSplashScreen = new LoginServerAddressFragment();

            // Suffixes are passed on only when the resource array has at least one entry.
            String[] serverAddressPostfixArray = getResources().getStringArray(R.array.serverAddressPostfixArray);
            if (serverAddressPostfixArray != null && serverAddressPostfixArray.length > 0) {
                extras.putStringArray("mServerAddressPostfixArray", serverAddressPostfixArray);
            }
            mFirstFragmentAfterSplashScreen.setArguments(extras);
        }
    }

    /**
     * Stops the slow toast and shows the first fragment once the splash has lasted 500 ms. With
     * 120 ms already passed the delay is 380 ms, and with 700 ms passed it is max(0, -200) = 0.
     */
    @Override
    public void getServerAddress(LoginFlow.OnServerAddressResolvedHandler handler) {
        if (mConnectionSlowHandler != null) {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
        }

        long endTime = System.currentTimeMillis();
        final long timePassed = endTime - mStartTime;

        long delayTime = Math.max(0,SPLASH_SCREEN_DURATION_TIME - timePassed);

        mServerAddressResolvedHandler = handler;
        mPostDelayedHandler = new Handler();
        mPostDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeFragment(mFirstFragmentAfterSplashScreen, false);
            }
        }, delayTime);
    }

    /**
     * Uses the same splash timing as getServerAddress, then opens the file browser and finishes
     * this activity so back does not return to login.
     */
    @Override
    public void openFileBrowserUI() {
        if (mConnectionSlowHandler != null) {
            mConnectionSlowHandler.removeCallbacksAndMessages(null);
        }

        long endTime = System.currentTimeMillis();
        final long timePassed = endTime - mStartTime;

        long delayTime = Math.max(0,SPLASH_SCREEN_DURATION_TIME - timePassed);

        mPostDelayedHandler = new Handler();
        mPostDelayedHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(getApplicationContext(), FileBrowserActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, delayTime);
    }

    /**
     * Hands the error to the superclass handleServerException.
     */
    @Override
    public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        super.handleServerException(errorCode, errorData);
    }

    @Override
    public void setOnGotAttachCredentialsHandler(final LoginFlow.OnGotAttachCredentialsHandler handler) {
        mOnGotAttachCredentialsHandler = handler;
    }

    /**
     * Passes credentials to the handler that LoginFlow installed last, so loginFlowStartApp must
     * have run first.
     */
    public void onGotAttachCredentialsHandler(String userName, String password, String activationToken) {
        mOnGotAttachCredentialsHandler.gotAttachCredentials(userName, password, activationToken);
    }

    /**
     * Added to the back stack, so back returns to the previous login fragment.
     */
    @Override
    public void startWebLoginUI() {
        WebLoginFragment webLoginFragment = new WebLoginFragment();
        changeFragment(webLoginFragment, true);
    }

    @Override
    public void openWelcomeFragmentUI(SignIn.Response signInResponse) {
        // As in changeFragment, nothing is committed after onSaveInstanceState; the next onStart
        // starts the flow again, and a signed-in user goes straight to the files.
        if (mOnSaveInstanceStateWasCalled) {
            Logger.log(Log.DEBUG, "Login","onSaveInstanceStateWasCallled was called");
            return;
        }

        clearFragmentBackStack();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);

        // Gets the signed-in user's first name, last name and raw avatar bytes as its arguments.
        WelcomeScreenFragment welcomeScreen = new WelcomeScreenFragment();

        Bundle welcomeScreenFragmentBundle = new Bundle();

        welcomeScreenFragmentBundle.putString("userFirstName", signInResponse.userFirstName);
        welcomeScreenFragmentBundle.putString("userLastName", signInResponse.userLastName);
        welcomeScreenFragmentBundle.putByteArray("userAvatarRawData", signInResponse.avatarRawData);

        welcomeScreen.setArguments(welcomeScreenFragmentBundle);
        fragmentTransaction.replace(R.id.loginFragment, welcomeScreen, "mainFragment");
        fragmentTransaction.commit();
    }

    /**
     * With readAgain false, the defaults from R.xml.preferences are applied only if they have not
     * been applied before.
     */
    private void initSettingsDefaultValues() {
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    /**
     * Shows a dialog only when the intent carries the bundle from getLogoutExplanationIntent; a
     * missing key yields null text.
     */
    private void handleLogoutExplanation() {
        Bundle logoutExplanation = getIntent().getBundleExtra(LOGOUT_EXPLANATION);
        if (logoutExplanation != null) {
            String header       = logoutExplanation.getString(HEADER);
            String message      = logoutExplanation.getString(MESSAGE);
            String buttonText   = logoutExplanation.getString(BUTTON_TEXT);

            MelterioAlertDialog dialog = MelterioAlertDialog.newInstance(header, message, buttonText, null);
            dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
        }
    }
}
