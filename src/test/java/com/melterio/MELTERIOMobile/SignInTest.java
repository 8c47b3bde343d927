/*
 * Robolectric tests of the login screens, driven through the AppDriver helpers against a
 * StubPortal shared by the class as a rule. The tests submit the portal address, answer the
 * certificate prompt and give credentials, then check the visible screen or that
 * FileBrowserActivity was started. Several tests launch LoginActivity twice and expect the second
 * launch to reuse what the first stored: the server, or a completed sign-in. The web sign-on test
 * starts its own portal with a flag and stops it in finally.
 */
package com.melterio.MELTERIOMobile;

import static com.melterio.testsupport.AppDriver.answerCertificate;
import static com.melterio.testsupport.AppDriver.launch;
import static com.melterio.testsupport.AppDriver.startedActivity;
import static com.melterio.testsupport.AppDriver.submitAddress;
import static com.melterio.testsupport.AppDriver.submitCredentials;
import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.testsupport.StubPortal;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testsupport.AppDriver;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** Jobs 1-3 from the launcher against the stub portal. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void signsInThroughCertificatePromptAndWelcomeIntoTheFiles() throws Exception {
        LoginActivity login = launch();
        submitAddress(login, sPortal);
        answerCertificate(login, true);
        submitCredentials(login, AppDriver.USER, AppDriver.PASSWORD);

        // The accepted certificate must have been stored as the allowed thumbprint in the
        // UserParamsStorage that the application's mapper holds.
        UserParamsStorage storage = ((MelterioApplication) login.getApplication()).getMapper().getValueForKey(UserParamsStorage.class);
        assertEquals(sPortal.thumbprint(), storage.getAllowedThumbprint());
        // The welcome view appears asynchronously, so waitFor polls until it exists before its
        // text is read.
        waitFor("the welcome screen", () -> login.findViewById(R.id.welcomeText) != null);
        assertTrue(((TextView) login.findViewById(R.id.welcomeText)).getText().toString().startsWith("Welcome"));
        startedActivity(FileBrowserActivity.class);
    }

    @Test
    public void wrongPasswordShowsItsErrorAndTheNextStartAsksForThePasswordOfTheStoredServer() {
        LoginActivity login = launch();
        submitAddress(login, sPortal);
        answerCertificate(login, true);
        submitCredentials(login, AppDriver.USER, "wrong");

        waitFor("the error", () -> login.findViewById(R.id.loginError).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.loginWrongPassword), ((TextView) login.findViewById(R.id.loginError)).getText().toString());

        // After a failed password, a second launch still remembers the server, so it accepts
        // credentials at once and shows the change-server control.
        LoginActivity again = launch();
        submitCredentials(again, AppDriver.USER, AppDriver.PASSWORD);
        assertTrue(again.findViewById(R.id.loginChangeServer).isShown());
        startedActivity(FileBrowserActivity.class);
    }

    @Test
    public void aSignInAnsweredWhileTheScreenIsAwayOpensTheFilesOnReturn() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        submitAddress(login, sPortal);
        answerCertificate(login, true);
        submitCredentials(login, AppDriver.USER, AppDriver.PASSWORD);
        // The screen is paused, saved and stopped while the sign-in answer is still pending, so
        // the answer arrives while the activity is not in front.
        controller.pause().saveInstanceState(new Bundle()).stop();

        // A re-enabled sign-in button marks that the answer has come; restart and resume must then
        // open the files.
        waitFor("the answer", () -> login.findViewById(R.id.loginSignIn).isEnabled());
        controller.restart().resume();
        startedActivity(FileBrowserActivity.class);
    }

    @Test
    public void nextStartGoesStraightToTheFiles() {
        // signIn completes a whole login, so the next launch goes to the files without ever
        // showing the address field.
        AppDriver.signIn(sPortal);

        LoginActivity again = launch();
        startedActivity(FileBrowserActivity.class);
        assertNull(again.findViewById(R.id.loginServerAddress));
    }

    @Test
    public void decliningTheCertificateStaysOnTheAddressScreen() {
        LoginActivity login = launch();
        submitAddress(login, sPortal);
        answerCertificate(login, false);

        waitFor("the address screen to come back", () -> login.findViewById(R.id.loginServerAddressNext).isEnabled());
        // Countdown(20) is true only from its 21st call, so waitFor keeps the looper running a
        // while. This gives any late switch to the password screen time to happen before the
        // asserts.
        waitFor("a while", new Countdown(20));
        assertNull(login.findViewById(R.id.loginPassword));
        assertTrue(login.findViewById(R.id.loginServerAddress).isShown());
    }

    @Test
    public void webSignOnSignsInWithTheActivationCode() throws Exception {
        StubPortal portal = StubPortal.start("--web-sso");
        try {
            LoginActivity login = launch();
            submitAddress(login, portal);
            answerCertificate(login, true);
            waitFor("the sign-on page", () -> login.findViewById(R.id.webLoginView) != null);
            WebView page = (WebView) login.findViewById(R.id.webLoginView);
            // The sign-on page on the portal; the WebView must have loaded exactly this address.
            String signOn = "https://" + portal.address() + "/ServicesPortal/sso";
            assertEquals(signOn, shadowOf(page).getLastLoadedUrl());

            // The user signs in on the page; it ends at the address carrying the activation code.
            HttpsURLConnection form = (HttpsURLConnection) new URL(signOn).openConnection();
            // Redirects are not followed, so the Location header can be read. It holds a path,
            // which is joined to the portal address and handed to the WebView client.
            form.setInstanceFollowRedirects(false);
            form.setDoOutput(true);
            form.getOutputStream().write("username=alice&password=secret".getBytes(StandardCharsets.UTF_8));
            String done = "https://" + portal.address() + form.getHeaderField("Location");
            // A true result means the client handled the address itself, and that handling must go
            // on to open the files.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, done));
            startedActivity(FileBrowserActivity.class);
        } finally {
            portal.stop();
        }
    }

    /** True after being asked n times: lets the looper run a little longer. */
    private static class Countdown implements java.util.function.BooleanSupplier {
        private int mLeft;

        Countdown(int n) {
            mLeft = n;
        }

        @Override
        public boolean getAsBoolean() {
            // Post-decrement: with n = 2 the calls see 2, 1 and 0, and return false, false, true.
            return mLeft-- <= 0;
        }
    }
}
