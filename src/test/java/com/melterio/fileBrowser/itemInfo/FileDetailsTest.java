/*
 * Opens the details screen of one file from the header of its action sheet. It compares the name,
 * size and modification date shown there with what the test wrote to the stub portal.
 */
package com.melterio.fileBrowser.itemInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.testsupport.StubPortal;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class FileDetailsTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void detailsShowNameSizeAndDate() throws Exception {
        // Writing 2048 spaces gives a known byte count, and the fixed last-modified time gives a
        // known date. The call can be chained because write returns the portal's File.
        sPortal.write("My Files/plan.txt", " ".repeat(2048)).setLastModified(1500000000000L);
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("plan.txt");
        browser.sheet().findViewById(R.id.headerInfo).performClick();
        FileDetailsActivity details = AppDriver.startedActivity(FileDetailsActivity.class);

        assertEquals("plan.txt", text(details, R.id.headerName));
        // The expected size is formatted with the presenter's own bytesToTextUnits, so the test
        // does not depend on the exact unit text.
        assertEquals(FileBrowserPresenter.bytesToTextUnits(2048L), text(details, R.id.size));
        assertTrue(text(details, R.id.actionDate), text(details, R.id.actionDate).contains("2017"));
        assertEquals("alice", text(details, R.id.dudeName));
    }

    /**
     * Reads a view's text by id. The cast requires the id to name a TextView.
     */
    private static String text(FileDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
