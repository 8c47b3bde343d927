package com.melterio.testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.MELTERIOMobile.CertificatePrompt;
import com.melterio.MELTERIOMobile.LoginActivity;
import com.melterio.testsupport.StubPortal;
import com.melterio.fileBrowser.FileBrowserActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric against the stub portal (StubPortal):
 * starts the launcher activity, signs in through the sign-in screens, runs the main looper while
 * the app's worker threads answer, and finds views by their text. Shared by the UI tests.
 */
public final class AppDriver {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";

    private AppDriver() {
    }

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity as Android would. */
    public static LoginActivity launch() {
        forgetFileProviderRoots();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * FileProvider keeps the folders of the first app it served in a static cache; each test's app
     * has folders of its own, as a new process would.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the address screen, types the portal's address and submits it. */
    public static void submitAddress(Activity activity, StubPortal portal) {
        waitFor("the address screen", () -> activity.findViewById(R.id.loginServerAddress) != null);
        ((EditText) activity.findViewById(R.id.loginServerAddress)).setText(portal.address());
        activity.findViewById(R.id.loginServerAddressNext).performClick();
    }

    /** Waits for the untrusted-certificate question and answers it. */
    public static void answerCertificate(Activity activity, boolean accept) {
        waitFor("the certificate prompt", () -> dialog(activity, CertificatePrompt.CertificateDialog.class.getName()) != null);
        View dialogView = dialog(activity, CertificatePrompt.CertificateDialog.class.getName()).getView();
        dialogView.findViewById(accept ? R.id.alertLeftButton : R.id.alertRightButton).performClick();
    }

    /** Waits for the user and password screen and signs in. */
    public static void submitCredentials(Activity activity, String user, String password) {
        waitFor("the user and password screen", () -> activity.findViewById(R.id.loginPassword) != null);
        ((EditText) activity.findViewById(R.id.loginUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginSignIn).performClick();
    }

    /** Waits until the activity starts another one and returns it, created and resumed. */
    public static <T extends Activity> T startedActivity(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** From the launcher: the portal's address, its certificate accepted, alice's password. */
    public static FileBrowserActivity signIn(StubPortal portal) {
        LoginActivity login = launch();
        submitAddress(login, portal);
        answerCertificate(login, true);
        submitCredentials(login, USER, PASSWORD);
        return startedActivity(FileBrowserActivity.class);
    }

    /** Installs another app that views content of this type. */
    public static void installViewer(String type) throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** A framework dialog fragment shown under this tag, once its view exists. */
    public static DialogFragment dialog(Activity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return (dialog != null && dialog.getView() != null) ? dialog : null;
    }

    /** Every text shown under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The visible text view showing exactly this text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
