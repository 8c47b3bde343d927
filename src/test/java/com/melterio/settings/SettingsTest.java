/*
 * Checks the settings screen of a signed-in user against a per-test stub portal. One test compares
 * the account fields with what the app stored for the user and follows the passcode, EULA and
 * offline-access entries to their screens. The other signs out through the confirmation dialog and
 * expects the offline list emptied, the server-address screen shown, and no automatic sign-in on
 * the next start. openSettings waits until the root listing and the session's user details are in
 * before building the settings screen, since the account fields are read from that stored data.
 */
package com.melterio.settings;

import static com.melterio.testsupport.AppDriver.findText;
import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.testsupport.StubPortal;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.security.PasscodeActivity;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final StubPortal mPortal = new StubPortal();

    @Test
    public void showsAccountAndOpensEulaAndOfflineSettings() {
        // signIn returns the signed-in browser, from which settings is opened.
        SettingsActivity settings = openSettings(AppDriver.signIn(mPortal));

        // What the portal answered for the user, as the app stored it.
        UserParamsStorage user = settings.getMapper().getValueForKey(UserParamsStorage.class);
        // The values come from the stored user parameters. The name is shown as first name, a
        // space, then last name.
        assertEquals(user.getUserFirstName() + " " + user.getUserLastName(), text(settings, R.id.settingsAccountUserName));
        assertEquals(user.getUserEmail(), text(settings, R.id.settingsAccountEmail));
        assertTrue(text(settings, R.id.settingsAccountServerAddress).contains(mPortal.address()));
        // The quota is formatted with the browser's bytesToTextUnits, so the two screens must
        // agree on units.
        assertTrue(text(settings, R.id.settingsAccountStorageInfo).endsWith(" of " + FileBrowserPresenter.bytesToTextUnits(user.getStorageQuota())));
        // A fresh sign-in has no passcode, so the mode reads Off.
        assertEquals("Off", text(settings, R.id.settingsSecurityPasscodeMode));

        settings.findViewById(R.id.settingsSecurityPasscode).performClick();
        PasscodeSettingsActivity passcode = AppDriver.startedActivity(PasscodeSettingsActivity.class);
        SettingsFragment preferences = (SettingsFragment) passcode.getSupportFragmentManager().findFragmentById(R.id.passcodeSettingsFragment);
        // Turning on the require-passcode preference starts the passcode screen for a result
        // rather than switching the setting on its own.
        preferences.findPreference(passcode.getString(R.string.settingsRequirePasscodeKey)).performClick();
        assertEquals(PasscodeActivity.class.getName(),
                shadowOf(passcode).getNextStartedActivityForResult().intent.getComponent().getClassName());

        settings.findViewById(R.id.settingsEula).performClick();
        EulaActivity eula = AppDriver.startedActivity(EulaActivity.class);
        assertTrue(text(eula, R.id.eulaText).startsWith("END USER LICENCE AGREEMENT"));

        settings.findViewById(R.id.settingsOfflineAccess).performClick();
        OfflineAccessSettingsActivity offline = AppDriver.startedActivity(OfflineAccessSettingsActivity.class);
        // The default offline update mode label.
        assertEquals("On any network", text(offline, R.id.offlineSettingsUpdateModeValue));
    }

    @Test
    public void signOutForgetsTheOfflineFilesShowsServerAddressAndNextStartDoesNotSignIn() throws Exception {
        mPortal.write("My Files/notes.txt", "notes");
        SignedInBrowser browser = new SignedInBrowser(mPortal);
        // The file is marked for offline access before sign-out, so its removal can be seen
        // afterwards.
        SharedPreferencesOfflineAccessStorage offline = browser.keepOffline("notes.txt");
        SettingsActivity settings = openSettings(browser.activity);

        settings.findViewById(R.id.settingsAccountSignOut).performClick();
        // The dialog is shown through the fragment manager, so its view is polled until it exists;
        // the right button confirms.
        waitFor("the sign-out question", () -> signOutQuestion(settings) != null);
        signOutQuestion(settings).findViewById(R.id.alertRightButton).performClick();

        LoginActivity login = AppDriver.startedActivity(LoginActivity.class);
        waitFor("the address screen", () -> login.findViewById(R.id.loginServerAddress) != null);
        // Signing out emptied the offline list.
        assertTrue(offline.getOfflineItems().isEmpty());

        // A fresh launch shows only the address screen, and no further activity is started, so no
        // session survives the sign-out.
        LoginActivity nextStart = AppDriver.launch();
        waitFor("the address screen on the next start", () -> nextStart.findViewById(R.id.loginServerAddress) != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Signed in, the settings screen as the browser's navigation opens it. */
    private static SettingsActivity openSettings(FileBrowserActivity browser) {
        // Waits for both the root listing and the folder size, so the user details that settings
        // displays are already stored.
        waitFor("the root listing", () -> findText(browser.getWindow().getDecorView(), "My Files") != null);
        UserParamsStorage storage = browser.getMapper().getValueForKey(UserParamsStorage.class);
        waitFor("the session's user details", () -> storage.getFoldersSize() != null);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Returns the sign-out dialog's view, or null until that dialog is among the platform
     * fragments, which makes it usable as a wait condition.
     */
    private static View signOutQuestion(SettingsActivity settings) {
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsActivity.SignOutDialog) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Reads the text of a TextView by id from any activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
