/*
 * Deletes one file through the browser's action sheet and the confirmation dialog. It then checks
 * three effects together: the file is gone from the stub portal, a toast has appeared, and the
 * ItemsBrowser no longer holds the item under its WebDAV href.
 */
package com.melterio.fileBrowser.delete;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.basic.ItemsBrowser;
import com.melterio.testsupport.StubPortal;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.views.ConfirmDeleteDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void deleteRemovesTheFileOnceConfirmed() throws Exception {
        File file = sPortal.write("My Files/old invoice.pdf", "bye");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("old invoice.pdf");
        browser.tapAction(R.drawable.delete_copy);
        DialogFragment confirm = (DialogFragment) browser.activity.getFragmentManager().findFragmentByTag(ConfirmDeleteDialog.class.getName());
        // Checked before the confirm click, to show that opening the dialog deletes nothing by
        // itself.
        assertTrue(file.exists());
        confirm.getView().findViewById(R.id.alertLeftButton).performClick();

        // The href is the percent-encoded path, so each space in the name appears as %20. All
        // three conditions are polled together because they may settle in any order.
        waitFor("the delete", () -> !file.exists() && ShadowToast.getLatestToast() != null
                && browser.mapper.getValueForKey(ItemsBrowser.class).getItemByHref("/ServicesPortal/webdav/My%20Files/old%20invoice.pdf") == null);
        // The toast has its own layout, so its text is read from the fileBrowserToastMessage view.
        assertEquals("The item old invoice.pdf was deleted", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.fileBrowserToastMessage)).getText().toString());
    }
}
