/*
 * Loads the server's sign-on page in a JavaScript-enabled WebView and checks each navigation for
 * the done path carrying a code query parameter. The first matching URL sends that code to
 * LoginActivity.onGotAttachCredentialsHandler with null user and password, and mCodeSent stops
 * later redirect or load events from sending it again. Certificate errors in the web view proceed
 * only when the mapper's ServerCertificateAndHostVerifier accepts the certificate. On a sign-in
 * error the flag is cleared, a message is shown and the sign-on page is loaded again.
 */
package com.melterio.MELTERIOMobile;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.basic.EpicException;
import com.melterio.epics.signIn.SignIn;
import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;
import com.melterio.pluginsInterfaces.UserParamsStorage;

/**
 * Web sign-on: shows the portal's sign-on page and, when it ends at ".../sso/done?code=...",
 * signs in with that activation code alone.
 */
public class WebLoginFragment extends Fragment implements LoginFlow.UserPasswordUIActions {

    /**
     * Appended to the server address to form mSignOnUrl.
     */
    private static final String SIGN_ON_PATH = "/ServicesPortal/sso";
    /**
     * Compared with equals against the parsed path, so "/ServicesPortal/sso/done/" with a trailing
     * slash does not match.
     */
    private static final String SIGN_ON_DONE_PATH = SIGN_ON_PATH + "/done";

    private WebView mWebView;
    private TextView mError;
    /**
     * Set once a code is sent and cleared only by exceptionHandler; while it is set, done URLs are
     * swallowed without another sign-in.
     */
    private boolean mCodeSent;
    private String mSignOnUrl;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LoginActivity loginActivity = (LoginActivity) activity;
        // startWebLoginUI does not register this screen, so it does so itself.
        if (loginActivity.getLoginUIFlows() != null) {
            loginActivity.getLoginUIFlows().setUserPasswordUIActions(this);
        }
        // Gives the activity a new prompt for certificate questions during the code sign-in.
        CertificatePrompt.register(loginActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_login_fragment, container, false);
        final LoginActivity activity = (LoginActivity) getActivity();
        mError = (TextView) view.findViewById(R.id.loginError);
        LoginUserPasswordFragment.showChangeServer(view, activity, getArguments() != null && getArguments().getBoolean("showPrev", false));

        mWebView = (WebView) view.findViewById(R.id.webLoginView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the web view from navigating to the done URL.
                return handleSignOnDone(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The end of the page can also come as a redirect that is loaded directly.
                if (handleSignOnDone(url)) {
                    // Stopping keeps the done URL from rendering; the sign-in itself still happens
                    // once because of mCodeSent.
                    view.stopLoading();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The certificate the user accepted for this server is trusted here too.
                ServerCertificateAndHostVerifier verifier = activity.getMapper().getValueForKey(ServerCertificateAndHostVerifier.class);
                // With no verifier or no X.509 certificate the handler cancels and the page does
                // not load.
                if (verifier != null && error.getCertificate().getX509Certificate() != null
                        && verifier.isValidCertificate(error.getCertificate().getX509Certificate())) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
        });

        UserParamsStorage userParamsStorage = activity.getMapper().getValueForKey(UserParamsStorage.class);
        String serverAddress = userParamsStorage.getServerAddress();
        if (serverAddress != null && !serverAddress.contains("://")) {
            serverAddress = "https://" + serverAddress;
        }
        mSignOnUrl = serverAddress + SIGN_ON_PATH;
        mWebView.loadUrl(mSignOnUrl);
        return view;
    }

    /** Signs in when the page reached its end; true means the web view need not load it. */
    boolean handleSignOnDone(String url) {
        // Every other URL returns false, so the web view loads it normally.
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        if (!SIGN_ON_DONE_PATH.equals(uri.getPath()) || code == null) {
            return false;
        }
        // A repeat of the done URL, e.g. from onPageStarted after shouldOverrideUrlLoading, is
        // still reported as handled but sends nothing.
        if (mCodeSent) {
            return true;
        }
        // The flag is set before the call; exceptionHandler clears it so a fresh code can be sent.
        mCodeSent = true;
        ((LoginActivity) getActivity()).onGotAttachCredentialsHandler(null, null, code);
        return true;
    }

    /**
     * No progress view here, so the resolve and success callbacks are left empty.
     */
    @Override
    public void onServerTypeResolved(boolean isServerResolved) {
    }

    @Override
    public void signInResponseHandler(SignIn.Response signInResponse) {
    }

    @Override
    public void exceptionHandler(EpicException.EpicErrorCode errorCode, String errorData) {
        // Without a view or while detached, mCodeSent stays set and later done URLs are still
        // ignored.
        if (mError == null || !isAdded()) {
            return;
        }
        mCodeSent = false;
        // Only INVALID_USER_OR_PASSWORD has its own message; every other code shows the generic
        // error, unlike LoginUserPasswordFragment, which hands those codes to the activity.
        mError.setText(EpicException.EpicErrorCode.INVALID_USER_OR_PASSWORD == errorCode ?
                getString(R.string.loginWrongPassword) : getString(R.string.error));
        mError.setVisibility(View.VISIBLE);
        // A code is good for one try; the page asks again.
        mWebView.loadUrl(mSignOnUrl);
    }
}
