/*
 * Collects a server address, appends the first configured postfix to a bare name, and passes the
 * result to LoginActivity's mServerAddressResolvedHandler while a progress view shows and Next is
 * disabled. On attach it registers a CertificatePrompt and becomes the flow's server-resolver
 * screen, so LoginFlow reports back through onServerTypeResolved, startUserAndPasswordUI or
 * handleResolveServerException. startUserAndPasswordUI first reads the prompt's declined flag and,
 * only when it is clear and the fragment is still added, swaps in LoginUserPasswordFragment,
 * wiring it into the flow before the transaction.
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

/**
 * Asks for the portal's address and resolves it through LoginFlow. An untrusted certificate is
 * asked about (CertificatePrompt); declining it keeps the user here.
 */
public class LoginServerAddressFragment extends Fragment implements LoginFlow.ServerResolverUIActions {

    private EditText mServerAddress;
    private TextView mError;
    private View mProgress;
    private View mNext;
    private String[] mServerAddressPostfixArray;
    private CertificatePrompt mCertificatePrompt;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LoginActivity loginActivity = (LoginActivity) activity;
        // The returned prompt is kept so startUserAndPasswordUI can read wasDeclined from it after
        // handleSslError has answered.
        mCertificatePrompt = CertificatePrompt.register(loginActivity);
        // Checked for null at attach time; when there is no flow yet, this screen is not set as
        // the resolver.
        if (loginActivity.getLoginUIFlows() != null) {
            loginActivity.getLoginUIFlows().setServerResolverUIActions(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_server_address_fragment, container, false);
        if (getArguments() != null) {
            // Postfixes come only from the arguments; without them no address is ever extended.
            mServerAddressPostfixArray = getArguments().getStringArray("mServerAddressPostfixArray");
        }
        mServerAddress = (EditText) view.findViewById(R.id.loginServerAddress);
        mError = (TextView) view.findViewById(R.id.loginServerAddressError);
        mProgress = view.findViewById(R.id.loginServerAddressProgress);
        mNext = view.findViewById(R.id.loginServerAddressNext);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Any editor action submits, whatever its actionId, and returning true consumes it.
        mServerAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        return view;
    }

    private void submit() {
        // Surrounding spaces are trimmed; an empty or all-space address returns at once and leaves
        // the error and progress views as they were.
        String address = mServerAddress.getText().toString().trim();
        if (address.isEmpty()) {
            return;
        }
        // A short name gets the first configured postfix, e.g. "acme" + ".example.com".
        if (mServerAddressPostfixArray != null && mServerAddressPostfixArray.length > 0 && !address.contains(".")) {
            address = address + mServerAddressPostfixArray[0];
        }
        mError.setVisibility(View.GONE);
        // Next stays disabled until one of the flow's callbacks calls showProgress(false).
        showProgress(true);
        ((LoginActivity) getActivity()).mServerAddressResolvedHandler.serverAddressResolved(address);
    }

    private void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mNext.setEnabled(!show);
    }

    @Override
    public void onServerTypeResolved() {
        // Ends the spinner as soon as the server type is known, whether or not the user screen
        // follows.
        showProgress(false);
    }

    @Override
    public void startUserAndPasswordUI() {
        // ResolveServer answers without a server when the certificate was declined.
        if (mCertificatePrompt.wasDeclined() || !isAdded()) {
            return;
        }
        // The flow's user-password actions are pointed at the new fragment before it is shown, so
        // sign-in callbacks reach it.
        LoginActivity activity = (LoginActivity) getActivity();
        LoginUserPasswordFragment userPasswordFragment = new LoginUserPasswordFragment();
        activity.getLoginUIFlows().setUserPasswordUIActions(userPasswordFragment);
        String name = LoginUserPasswordFragment.class.getName();
        // Added to the back stack under its class name, so back returns to this address screen.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
                .replace(R.id.loginFragment, userPasswordFragment, name)
                .addToBackStack(name)
                .commit();
    }

    @Override
    public void handleResolveServerException(EpicException.EpicErrorCode errorCode, String errorData) {
        showProgress(false);
        // Only NO_CONNECTIVITY gets its own text; every other code shows the generic not-resolved
        // message, and errorData is not displayed.
        mError.setText(EpicException.EpicErrorCode.NO_CONNECTIVITY == errorCode ?
                R.string.no_internet_connection_title : R.string.loginServerNotResolved);
        mError.setVisibility(View.VISIBLE);
    }
}
