package com.melterio.security;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.core.application.MelterioApplication;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.kp.vbox.R;

/**
 * Sets, changes, removes or asks for the passcode. Every wrong current passcode costs one of the
 * attempts UserParamsStorage counts; the last one wipes the passcode, the stored account, its
 * offline files and the local copies of cloud files, and starts the app over (RESULT_ACCOUNT_WIPED). Leaving gives
 * RESULT_CANCELED.
 * The settingsRequirePasscodeKey preference follows the passcode as it is set or removed.
 */
public class PasscodeActivity extends AppCompatActivity {

    public static final int RESULT_ACCOUNT_WIPED = RESULT_FIRST_USER;

    public static Intent buildSetNewPasscodeIntent(Context context) {
        return buildIntent(context, MODE_SET_NEW);
    }

    public static Intent buildDisablePasscodeIntent(Context context) {
        return buildIntent(context, MODE_DISABLE);
    }

    public static Intent buildChangePasscodeIntent(Context context) {
        return buildIntent(context, MODE_CHANGE);
    }

    /** Asks for the passcode at start; RESULT_OK once it is right. */
    public static Intent buildValidatePasscodeIntent(Context context) {
        return buildIntent(context, MODE_VALIDATE);
    }

    private static Intent buildIntent(Context context, int mode) {
        Intent intent = new Intent(context, PasscodeActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_activity);
        mApplication = (MelterioApplication) getApplication();
        Mapper mapper = mApplication.getMapper();
        mPinCodeUtils = mapper.getValueForKey(PinCodeUtils.class);
        mUserParamsStorage = mapper.getValueForKey(UserParamsStorage.class);
        mPasscodeField = (EditText) findViewById(R.id.passcodeField);
        mPromptView = (TextView) findViewById(R.id.passcodePrompt);
        mErrorView = (TextView) findViewById(R.id.passcodeError);

        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_VALIDATE);
        // The settings switch is stored before its passcode; with none stored there is no current
        // passcode to ask for.
        boolean pinCodeSet = mPinCodeUtils.isPinCodeSet();
        if (mMode == MODE_DISABLE && !pinCodeSet) {
            storeRequirePasscode(false);
            finishWith(RESULT_OK);
            return;
        }
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt(STATE_STEP);
            mNewPasscode = savedInstanceState.getString(STATE_NEW_PASSCODE);
        } else {
            mStep = mMode == MODE_SET_NEW || !pinCodeSet ? STEP_NEW : STEP_CURRENT;
        }
        showStep();

        findViewById(R.id.passcodeOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPasscodeEntered(mPasscodeField.getText().toString());
            }
        });
        findViewById(R.id.passcodeCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_STEP, mStep);
        outState.putString(STATE_NEW_PASSCODE, mNewPasscode);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onPasscodeEntered(String passcode) {
        mPasscodeField.setText("");
        mErrorView.setText("");
        switch (mStep) {
            case STEP_CURRENT:
                if (checkCurrentPasscode(passcode)) {
                    if (mMode == MODE_CHANGE) {
                        mStep = STEP_NEW;
                        showStep();
                    } else {
                        if (mMode == MODE_DISABLE) {
                            mPinCodeUtils.removePinCode();
                            storeRequirePasscode(false);
                        }
                        mApplication.setPinCodeValidated(true);
                        finishWith(RESULT_OK);
                    }
                }
                break;
            case STEP_NEW:
                if (passcode.length() < MIN_LENGTH) {
                    mErrorView.setText(getString(R.string.passcodeTooShort, MIN_LENGTH));
                } else {
                    mNewPasscode = passcode;
                    mStep = STEP_CONFIRM;
                    showStep();
                }
                break;
            case STEP_CONFIRM:
                if (!passcode.equals(mNewPasscode)) {
                    mNewPasscode = null;
                    mStep = STEP_NEW;
                    showStep();
                    mErrorView.setText(R.string.passcodeMismatch);
                } else {
                    setNewPasscode(passcode);
                }
                break;
        }
    }

    private boolean checkCurrentPasscode(String passcode) {
        if (mPinCodeUtils.validatePinCode(passcode)) {
            mUserParamsStorage.storeRemainPasscodeAttempts(PinCodeUtils.MAX_ATTEMPTS);
            return true;
        }
        int remainAttempts = mUserParamsStorage.getRemainPasscodeAttempts() - 1;
        if (remainAttempts <= 0) {
            wipeAccount();
            setResult(RESULT_ACCOUNT_WIPED);
            // The app starts over at its sign-in screen, above nothing.
            Intent start = getPackageManager().getLaunchIntentForPackage(getPackageName());
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(start);
            finish();
        } else {
            mUserParamsStorage.storeRemainPasscodeAttempts(remainAttempts);
            mErrorView.setText(getResources().getQuantityString(R.plurals.passcodeWrong, remainAttempts, remainAttempts));
        }
        return false;
    }

    private void setNewPasscode(String passcode) {
        try {
            mPinCodeUtils.setPinCode(passcode);
        } catch (EpicException e) {
            mErrorView.setText(R.string.passcodeNotSet);
            return;
        }
        mUserParamsStorage.storeRemainPasscodeAttempts(PinCodeUtils.MAX_ATTEMPTS);
        storeRequirePasscode(true);
        mApplication.setPinCodeValidated(true);
        finishWith(RESULT_OK);
    }

    private void wipeAccount() {
        mPinCodeUtils.removePinCode();
        storeRequirePasscode(false);
        mApplication.forgetAccount();
    }

    private void storeRequirePasscode(boolean requirePasscode) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(getString(R.string.settingsRequirePasscodeKey), requirePasscode).apply();
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    private void showStep() {
        int prompt;
        if (mStep == STEP_CURRENT) {
            prompt = R.string.passcodeEnterCurrent;
        } else if (mStep == STEP_NEW) {
            prompt = R.string.passcodeEnterNew;
        } else {
            prompt = R.string.passcodeConfirmNew;
        }
        mPromptView.setText(prompt);
    }

    private static final String EXTRA_MODE = "passcodeMode";
    private static final String STATE_STEP = "passcodeStep";
    private static final String STATE_NEW_PASSCODE = "passcodeNew";

    private static final int MODE_SET_NEW = 0;
    private static final int MODE_DISABLE = 1;
    private static final int MODE_CHANGE = 2;
    private static final int MODE_VALIDATE = 3;

    private static final int STEP_CURRENT = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private static final int MIN_LENGTH = 4;

    private MelterioApplication mApplication;
    private PinCodeUtils mPinCodeUtils;
    private UserParamsStorage mUserParamsStorage;
    private EditText mPasscodeField;
    private TextView mPromptView;
    private TextView mErrorView;
    private int mMode;
    private int mStep;
    private String mNewPasscode;
}
