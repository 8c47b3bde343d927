/*
 * Tests the passcode screen in its set, validate, change and disable modes, plus its link with the
 * app's start. setPasscode sets a code through the set-new screen, entered and confirmed, and then
 * marks it as not yet validated so the next start must ask. The tests then check a signed-in start
 * that is gated by the passcode, the wipe on the last wrong attempt, change with its mismatch
 * retry, disable, and cancelling set-new. State is read back through the default shared
 * preferences and the PinCodeUtils and UserParamsStorage held in the application's mapper.
 */
package com.melterio.security;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.testsupport.StubPortal;
import com.melterio.core.application.MelterioApplication;
import com.melterio.fileBrowser.FileBrowserActivity;
import com.melterio.pluginsInterfaces.PinCodeUtils;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {

    /**
     * The Robolectric application, cast to the app's own type for its mapper and its pin-validated
     * flag.
     */
    private final MelterioApplication mApplication = (MelterioApplication) RuntimeEnvironment.getApplication();

    /**
     * setup() takes the screen through create, start and resume before it is used.
     */
    private static PasscodeActivity open(Intent intent) {
        return Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
    }

    /**
     * Each call is one submission: type the code, then press OK.
     */
    private static void enter(PasscodeActivity activity, String passcode) {
        ((TextView) activity.findViewById(R.id.passcodeField)).setText(passcode);
        activity.findViewById(R.id.passcodeOkButton).performClick();
    }

    /**
     * Reads the require-passcode setting, which counts as off when unset.
     */
    private boolean requirePasscode() {
        return PreferenceManager.getDefaultSharedPreferences(mApplication)
                .getBoolean(mApplication.getString(R.string.settingsRequirePasscodeKey), false);
    }

    private PinCodeUtils pinCodeUtils() {
        return mApplication.getMapper().getValueForKey(PinCodeUtils.class);
    }

    /** Sets the passcode as the settings switch does; the next start has not been given it yet. */
    private void setPasscode(String passcode) {
        // Set-new takes the code twice, entered and confirmed; matching entries end it with
        // RESULT_OK and turn the setting on.
        PasscodeActivity setNew = open(PasscodeActivity.buildSetNewPasscodeIntent(mApplication));
        enter(setNew, passcode);
        enter(setNew, passcode);
        assertEquals(Activity.RESULT_OK, shadowOf(setNew).getResultCode());
        assertTrue(requirePasscode());
        mApplication.setPinCodeValidated(false);
    }

    @Test
    public void signedInStartAsksForThePasscodeRefusesAWrongOneAndOpensTheFilesWithTheRightOne() throws Exception {
        StubPortal portal = StubPortal.start();
        try {
            // Signing in first makes the start go past login to the passcode prompt.
            AppDriver.signIn(portal);
            setPasscode("2468");

            ActivityController<LoginActivity> start = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity login = start.get();
            ShadowActivity.IntentForResult prompt = shadowOf(login).getNextStartedActivityForResult();
            assertNotNull(prompt);
            // The passcode screen is all the start shows: no file browser yet.
            assertEquals(PasscodeActivity.class.getName(),
                    shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(mApplication).getNextStartedActivity());

            // The prompt is opened from the very intent the start used.
            PasscodeActivity validate = open(prompt.intent);
            // A wrong code keeps the screen open and uses one attempt, leaving MAX_ATTEMPTS - 1.
            enter(validate, "1357");
            assertFalse(validate.isFinishing());
            assertEquals(PinCodeUtils.MAX_ATTEMPTS - 1,
                    mApplication.getMapper().getValueForKey(UserParamsStorage.class).getRemainPasscodeAttempts());
            enter(validate, "2468");
            assertEquals(Activity.RESULT_OK, shadowOf(validate).getResultCode());

            // The result is delivered while the login screen is stopped, then it restarts and
            // resumes, the way a returning screen gets a result; after that it starts the file
            // browser.
            start.pause().stop();
            shadowOf(login).receiveResult(prompt.intent, Activity.RESULT_OK, null);
            start.restart().resume();
            AppDriver.startedActivity(FileBrowserActivity.class);
        } finally {
            portal.stop();
        }
    }

    @Test
    public void lastWrongAttemptWipesTheAccountAndStartsOver() {
        setPasscode("2468");
        UserParamsStorage storage = mApplication.getMapper().getValueForKey(UserParamsStorage.class);
        // A stored username and a single remaining attempt make the wipe visible.
        storage.storeUsername("ann");
        storage.storeRemainPasscodeAttempts(1);

        PasscodeActivity validate = open(PasscodeActivity.buildValidatePasscodeIntent(mApplication));
        enter(validate, "0000");

        // The last wrong attempt wipes the account. Login restarts with FLAG_ACTIVITY_CLEAR_TASK,
        // and the passcode, the setting and the username are all cleared.
        assertEquals(PasscodeActivity.RESULT_ACCOUNT_WIPED, shadowOf(validate).getResultCode());
        Intent startOver = shadowOf(validate).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), startOver.getComponent().getClassName());
        assertTrue((startOver.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(pinCodeUtils().isPinCodeSet());
        assertFalse(requirePasscode());
        assertNull(storage.getUsername());
    }

    @Test
    public void changeNeedsTheCurrentPasscodeAndDisableRemovesIt() {
        setPasscode("2468");
        PasscodeActivity change = open(PasscodeActivity.buildChangePasscodeIntent(mApplication));
        enter(change, "2468");
        // The two-digit entry is not taken as a new code. The sequence ends in RESULT_OK only if
        // it is refused and 9753 becomes the first new entry.
        enter(change, "97");
        enter(change, "9753");
        // A mismatch asks for the new passcode again.
        enter(change, "9750");
        // After the 9750 mismatch the new code is asked for again, so 9753 is entered and then
        // confirmed.
        enter(change, "9753");
        enter(change, "9753");
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // After the change, only the new code validates.
        assertFalse(pinCodeUtils().validatePinCode("2468"));
        assertTrue(pinCodeUtils().validatePinCode("9753"));

        // Disable also takes the current code, then removes both the code and the setting.
        PasscodeActivity disable = open(PasscodeActivity.buildDisablePasscodeIntent(mApplication));
        enter(disable, "9753");
        assertEquals(Activity.RESULT_OK, shadowOf(disable).getResultCode());
        assertFalse(pinCodeUtils().isPinCodeSet());
        assertFalse(requirePasscode());
    }

    @Test
    public void leavingSetNewIsCanceledAndSetsNothing() {
        PasscodeActivity setNew = open(PasscodeActivity.buildSetNewPasscodeIntent(mApplication));
        enter(setNew, "2468");
        // Leaving after one entry cancels set-new before the confirmation, so no code is stored.
        setNew.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setNew).getResultCode());
        assertFalse(pinCodeUtils().isPinCodeSet());
    }
}
