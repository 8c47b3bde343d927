/*
 * Checks the new-link screen against a stub portal. One test creates two links for a folder: first
 * with the defaults, then with edit rights and an expiry while the default time zone is shifted.
 * It reads the portal's links.txt to confirm the rights and a UTC expiry thirty days out, then
 * checks that the browser marks the folder shared after a resume. The other test starts the screen
 * directly for a read-only item and expects the edit switch to be disabled. createAndWaitForLink
 * taps create and waits until the URL field shows a portal link.
 */
package com.melterio.publicLink;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.testsupport.StubPortal;
import com.melterio.testsupport.AppDriver;
import com.melterio.testsupport.SignedInBrowser;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NewLinkTest {

    /**
     * A class rule, so both tests share one stub portal instance.
     */
    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void aLinkComesBackWithOrWithoutEditRightsAndExpiry() throws Exception {
        // The folder exists on the portal before the browser signs in, so its listing can offer
        // the folder's actions.
        sPortal.userFile("My Files/Team").mkdirs();
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("Team");
        browser.tapAction(R.drawable.new_link);
        NewLinkActivity link = AppDriver.startedActivity(NewLinkActivity.class);
        // A writable folder lets the user choose edit rights.
        assertTrue(link.findViewById(R.id.newLinkAllowEdit).isEnabled());
        createAndWaitForLink(link);

        ((Switch) link.findViewById(R.id.newLinkAllowEdit)).setChecked(true);
        ((Switch) link.findViewById(R.id.newLinkExpiration)).setChecked(true);
        // Turning the expiry switch on reveals the date field.
        assertTrue(link.findViewById(R.id.newLinkExpirationDate).isShown());
        ((TextView) link.findViewById(R.id.newLinkUrl)).setText("");
        // The expiry goes to the portal in UTC, whatever the device's time zone.
        TimeZone zone = TimeZone.getDefault();
        // The URL field was cleared just before, so the wait inside createAndWaitForLink cannot
        // pass on the first link's text. The default zone is restored in the finally block so
        // later code keeps the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            createAndWaitForLink(link);
        } finally {
            TimeZone.setDefault(zone);
        }

        // Each created link is one tab-separated line in creation order: field 1 holds the rights
        // and field 2 the expiry, empty when there is none.
        List<String> links = Files.readAllLines(new File(sPortal.data, "links.txt").toPath());
        assertEquals("ReadOnly", links.get(0).split("\t")[1]);
        assertEquals("", links.get(0).split("\t")[2]);
        assertEquals("ReadWrite", links.get(1).split("\t")[1]);
        // Minutes until the expiry are divided by 60 and rounded; for example, 43195 minutes gives
        // 719.9, which rounds to 720, or 30 days. An expiry written in GMT+05:00 local time
        // instead of UTC would be about 5 hours off.
        long hours = Math.round(Duration.between(Instant.now(), Instant.parse(links.get(1).split("\t")[2])).toMinutes() / 60.0);
        assertEquals(30 * 24, hours);

        // Back in the browser, the folder shows as shared.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser.activity);
        waitFor("the shared folder", () -> AppDriver.findText(browser.activity.findViewById(R.id.fileBrowserTableRecyclerView), browser.activity.getString(R.string.sharedFolder)) != null);
    }

    @Test
    public void aReadOnlyItemOffersNoEditRights() {
        // The extras the screen reads: the item's name, its WebDAV href, and the read-only flag.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewLinkActivity.class)
                .putExtra("RESOURCE_NAME", "r.txt").putExtra("RESOURCE_HREF", "/ServicesPortal/webdav/My%20Files/r.txt")
                .putExtra("RESOURCE_READ_ONLY", true);
        NewLinkActivity link = Robolectric.buildActivity(NewLinkActivity.class, intent).setup().get();
        assertFalse(link.findViewById(R.id.newLinkAllowEdit).isEnabled());
    }

    /**
     * Taps create, then waits until the URL field is visible and holds a link under the portal's
     * /ServicesPortal/link/ path.
     */
    private static void createAndWaitForLink(NewLinkActivity link) {
        link.findViewById(R.id.newLinkCreate).performClick();
        TextView url = link.findViewById(R.id.newLinkUrl);
        waitFor("the link", () -> url.getVisibility() == View.VISIBLE
                && url.getText().toString().startsWith("https://" + sPortal.address() + "/ServicesPortal/link/"));
    }
}
