package com.melterio.core;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.kp.vbox.R;
import com.melterio.MELTERIOMobile.BuildConfig;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.core.application.MelterioApplication;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.security.PasscodeActivity;
import com.melterio.views.CustomSnackBar;
import com.melterio.views.CustomToast;

/**
 * Base of the app's screens: reaches the app's Mapper, starts the backend once the passcode is
 * resolved, tells about connectivity, and shows the server's errors.
 */
public class MelterioActivity extends AppCompatActivity implements AndroidConnectivity.ConnectivityListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPasscodeRequested = savedInstanceState.getBoolean(PASSCODE_REQUESTED);
        }
        if (isAuthorized() && !shouldValidatePinCode()) {
            initializeBackend();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PASSCODE_REQUESTED, mPasscodeRequested);
    }

    /**
     * The passcode screen's answer: the right passcode starts the backend and leaving it leaves
     * the app. After the last wrong try it has started the app over itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != VALIDATE_PASSCODE_REQUEST_CODE) {
            return;
        }
        mPasscodeRequested = false;
        if (resultCode == RESULT_OK) {
            initializeBackend();
        } else if (resultCode == RESULT_CANCELED) {
            finishAffinity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Connectivity connectivity = getMapper().getValueForKey(Connectivity.class);
        if (connectivity instanceof AndroidConnectivity) {
            ((AndroidConnectivity) connectivity).registerConnectivityListener(this);
        }
        disableActionBarItems(!isNetworkAvailable());
        if (isAuthorized() && shouldValidatePinCode() && !mPasscodeRequested) {
            mPasscodeRequested = true;
            startActivityForResult(PasscodeActivity.buildValidatePasscodeIntent(this), VALIDATE_PASSCODE_REQUEST_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Connectivity connectivity = getMapper().getValueForKey(Connectivity.class);
        if (connectivity instanceof AndroidConnectivity) {
            ((AndroidConnectivity) connectivity).unRegisterConnectivityListener(this);
        }
    }

    @Override
    public void onConnectivityChanged() {
        disableActionBarItems(!isNetworkAvailable());
        checkAndNotifyConnectivity();
    }

    public Mapper getMapper() {
        return ((MelterioApplication) getApplication()).getMapper();
    }

    protected void initializeBackend() {
        ((MelterioApplication) getApplication()).initBackend();
    }

    public boolean isAuthorized() {
        return MelterioApplication.isAuthorized();
    }

    /** True while a passcode is set and this run of the app has not been given it yet. */
    public boolean shouldValidatePinCode() {
        MelterioApplication application = (MelterioApplication) getApplication();
        if (!BuildConfig.USE_PASSCODE || application.isPinCodeValidated()) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        PinCodeUtils pinCodeUtils = application.getMapper().getValueForKey(PinCodeUtils.class);
        // The switch is stored before the passcode is; without a stored passcode nothing is asked.
        return preferences.getBoolean(getString(R.string.settingsRequirePasscodeKey), false)
                && pinCodeUtils != null && pinCodeUtils.isPinCodeSet();
    }

    public boolean isNetworkAvailable() {
        Connectivity connectivity = getMapper().getValueForKey(Connectivity.class);
        return (connectivity != null) && connectivity.haveInternetConnectivity();
    }

    /** Tells the user, once per change, that the device went offline. */
    public void checkAndNotifyConnectivity() {
        Connectivity connectivity = getMapper().getValueForKey(Connectivity.class);
        if (!shouldNotifyOffline() || !(connectivity instanceof AndroidConnectivity)) {
            return;
        }
        if (((AndroidConnectivity) connectivity).didConnectivityChange() && !connectivity.haveInternetConnectivity()) {
            new CustomSnackBar(this, getString(R.string.no_internet_connection_title), Snackbar.LENGTH_LONG).show();
        }
    }

    protected boolean shouldNotifyOffline() {
        return true;
    }

    /** Screens with online-only actions hide them while offline. */
    protected void disableActionBarItems(boolean disable) {
    }

    public void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showToastMessage(CustomToast toast) {
        toast.show();
    }

    /** true shows the back arrow; false the menu (hamburger) icon. */
    public void setActionBarBackButton(AppCompatActivity activity, boolean showBackButton) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(showBackButton ? null : getResources().getDrawable(R.drawable.hamburger));
        }
    }

    public void setTextAppearance(TextView textView, int styleId) {
        TextViewCompat.setTextAppearance(textView, styleId);
    }

    public void clearFragmentBackStack() {
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The errors of the server: a refused session signs the user out, a canceled request says
     * nothing, and anything else is told in a toast.
     */
    public void handleServerException(EpicException.EpicErrorCode errorCode, String errorData) {
        Logger.log(Log.INFO, getClass().getSimpleName(), "Server error " + errorCode + ": " + errorData);
        switch (errorCode) {
            case CANCELED:
            case RESPONSE_TOO_LATE_PLEASE_IGNORE:
                return;
            case INVALID_CREDENTIALS:
                if (!(this instanceof LoginActivity)) {
                    logout(LoginActivity.getLogoutExplanationIntent(this, getString(R.string.error),
                            getString(R.string.errorSignedOut), getString(R.string.alertDialogOK)));
                }
                return;
            default:
                showToastMessage(getString(getErrorMessageId(errorCode)));
        }
    }

    private static int getErrorMessageId(EpicException.EpicErrorCode errorCode) {
        switch (errorCode) {
            case NO_CONNECTIVITY:
            case SIGNED_OFFLINE:
                return R.string.no_internet_connection_title;
            case NETWORK_ERROR:
            case CONNECTION_TIMEOUT:
            case UNKNOWN_HOST:
                return R.string.errorNetwork;
            case SSL_ERROR:
                return R.string.errorCertificate;
            case FILE_NOT_FOUND:
                return R.string.errorFileNotFound;
            case PERMISSION_DENIED:
                return R.string.errorPermissionDenied;
            case NOT_ENOUGH_STORAGE_SPACE:
            case CANT_WRITE_TO_LOCAL_FILE_SYSTEM:
                return R.string.errorLocalStorage;
            default:
                return R.string.error;
        }
    }

    /**
     * Forgets the account, its offline files and their local copies, then shows the sign-in
     * screen: the given intent (one carrying an explanation), or a plain one.
     */
    public void logout(Intent loginIntent) {
        ((MelterioApplication) getApplication()).forgetAccount();

        Intent intent = (loginIntent != null) ? loginIntent : new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private static final String PASSCODE_REQUESTED = "passcodeRequested";
    private static final int VALIDATE_PASSCODE_REQUEST_CODE = 0x5A5;

    private boolean mPasscodeRequested;
}
