/*
 * Exercises renaming from the action sheet through the input dialog, which the fragment manager
 * holds under MelterioAlertDialog's full class name. The first test changes the extension, so it
 * has to pass a second consent dialog before the portal file moves. The second test enters a name
 * already used in the folder and expects the input dialog back with its error message visible,
 * while the original file stays. topDialog is looked up again at each step because the fragment
 * under that tag changes between steps.
 */
package com.melterio.fileBrowser.rename;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.kp.vbox.R;
import com.melterio.testsupport.StubPortal;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.MelterioAlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void renameAsksBeforeChangingTheExtension() throws Exception {
        File old = sPortal.write("My Files/notes.txt", "hello");
        File renamed = sPortal.userFile("My Files/notes.md");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("notes.txt");
        browser.tapAction(R.drawable.rename);
        DialogFragment dialog = topDialog(browser);
        ((EditText) dialog.getView().findViewById(R.id.inputText)).setText("notes.md");
        dialog.getView().findViewById(R.id.alertRightButton).performClick();
        // Idling runs the work of the confirm click, so the next lookup finds the consent dialog
        // instead of the input dialog.
        SignedInBrowser.idle();

        // The extension changed: the consent dialog asks first, and nothing is renamed yet.
        DialogFragment consent = topDialog(browser);
        assertTrue(old.exists());
        // The left button accepts the new extension; the rename then runs, and the toast marks its
        // end.
        consent.getView().findViewById(R.id.alertLeftButton).performClick();
        waitFor("the rename", () -> renamed.exists() && ShadowToast.getLatestToast() != null);
        assertFalse(old.exists());

        // As every toast of the app, the rename toast offers no undo.
        assertEquals(View.GONE, ShadowToast.getLatestToast().getView().findViewById(R.id.fileBrowserToastButton).getVisibility());
    }

    @Test
    public void aNameTakenInTheFolderAsksForTheNameAgain() throws Exception {
        sPortal.write("My Files/one.txt", "1");
        sPortal.write("My Files/two.txt", "2");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("one.txt");
        browser.tapAction(R.drawable.rename);
        DialogFragment dialog = topDialog(browser);
        ((EditText) dialog.getView().findViewById(R.id.inputText)).setText("two.txt");
        dialog.getView().findViewById(R.id.alertRightButton).performClick();

        // The dialog is fetched again in each check, since the tag may at first point to no
        // fragment or to one whose view is not yet created.
        waitFor("the name asked again", () -> topDialog(browser) != null && topDialog(browser).getView() != null
                && topDialog(browser).getView().findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE);
        // The original still exists, so nothing was renamed or overwritten.
        assertTrue(sPortal.userFile("My Files/one.txt").exists());
    }

    /**
     * Returns whichever fragment currently holds the MelterioAlertDialog tag, or null when none
     * does. The cast expects it to be a DialogFragment.
     */
    private static DialogFragment topDialog(SignedInBrowser browser) {
        return (DialogFragment) browser.activity.getFragmentManager().findFragmentByTag(MelterioAlertDialog.class.getName());
    }
}
