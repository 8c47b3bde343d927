/*
 * Shows the stored server address, collects a trimmed user name and an untrimmed password, and
 * hands them to LoginActivity.onGotAttachCredentialsHandler with no activation code. The progress
 * view and sign-in button are switched on around that call and switched off again by
 * signInResponseHandler or exceptionHandler, which LoginFlow calls on this screen. Wrong-password
 * and too-many-tries errors are shown in place; any other code is passed to
 * LoginActivity.handleServerException. The static showChangeServer is shared with
 * WebLoginFragment.
 */
package com.melterio.MELTERIOMobile;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.basic.EpicException;
import com.melterio.epics.signIn.SignIn;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Asks for the user name and password and hands them to LoginActivity. With "showPrev" (a stored
 * or predefined server) it offers to go back to the server address.
 */
public class LoginUserPasswordFragment extends Fragment implements LoginFlow.UserPasswordUIActions {

    private EditText mUserName;
    private EditText mPassword;
    private TextView mError;
    private View mProgress;
    private View mSignIn;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Puts a new prompt in the mapper for certificate questions raised during sign-in; the
        // returned prompt is not kept, so nothing here reads wasDeclined.
        CertificatePrompt.register((LoginActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_user_password_fragment, container, false);
        final LoginActivity activity = (LoginActivity) getActivity();
        // The label shows the address exactly as stored, without any scheme added.
        UserParamsStorage userParamsStorage = activity.getMapper().getValueForKey(UserParamsStorage.class);
        ((TextView) view.findViewById(R.id.loginServerName)).setText(userParamsStorage.getServerAddress());
        mUserName = (EditText) view.findViewById(R.id.loginUserName);
        mPassword = (EditText) view.findViewById(R.id.loginPassword);
        mError = (TextView) view.findViewById(R.id.loginError);
        mProgress = view.findViewById(R.id.loginProgress);
        mSignIn = view.findViewById(R.id.loginSignIn);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Only the password field submits from the keyboard; any action is consumed.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        // showPrev defaults to false, so without arguments the change-server link stays hidden.
        showChangeServer(view, activity, getArguments() != null && getArguments().getBoolean("showPrev", false));
        return view;
    }

    /** Forgets the stored server and starts the sign-in screens again at the server address. */
    static void showChangeServer(View view, final LoginActivity activity, boolean showPrev) {
        View changeServer = view.findViewById(R.id.loginChangeServer);
        changeServer.setVisibility(showPrev ? View.VISIBLE : View.GONE);
        changeServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserParamsStorage userParamsStorage = activity.getMapper().getValueForKey(UserParamsStorage.class);
                // The stored address is emptied before resetActivity, so it is already blank when
                // the sign-in screens start again.
                userParamsStorage.storeServerAddress("");
                activity.resetActivity();
            }
        });
    }

    private void submit() {
        // The name is trimmed but the password is not, so spaces at the password's ends are sent;
        // either one being empty stops the submit with no message.
        String userName = mUserName.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            return;
        }
        mError.setVisibility(View.GONE);
        // The third argument is the activation code, null here; WebLoginFragment passes only that
        // code.
        showProgress(true);
        ((LoginActivity) getActivity()).onGotAttachCredentialsHandler(userName, password, null);
    }

    private void showProgress(boolean show) {
        // Null until onCreateView runs, so callbacks arriving before the view exists change
        // nothing.
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            mSignIn.setEnabled(!show);
        }
    }

    /**
     * Left empty; this screen reacts only to sign-in results.
     */
    @Override
    public void onServerTypeResolved(boolean isServerResolved) {
    }

    @Override
    public void signInResponseHandler(SignIn.Response signInResponse) {
        showProgress(false);
    }

    @Override
    public void exceptionHandler(EpicException.EpicErrorCode errorCode, String errorData) {
        // Progress is reset even when the fragment is detached; only the message needs an attached
        // view.
        showProgress(false);
        if (mError == null || !isAdded()) {
            return;
        }
        // Only these two codes are shown here; any other goes to
        // LoginActivity.handleServerException and the local error stays hidden.
        if (EpicException.EpicErrorCode.INVALID_USER_OR_PASSWORD == errorCode) {
            mError.setText(R.string.loginWrongPassword);
        } else if (EpicException.EpicErrorCode.TOO_MANY_TRIES == errorCode) {
            mError.setText(R.string.loginTooManyTries);
        } else {
            ((LoginActivity) getActivity()).handleServerException(errorCode, errorData);
            return;
        }
        mError.setVisibility(View.VISIBLE);
    }
}
