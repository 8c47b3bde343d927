package com.melterio.publicLink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.commands.StubPortal;
import com.melterio.testsupport.SignedInBrowser;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewLinkTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void aLinkComesBackWithOrWithoutEditRightsAndExpiry() throws Exception {
        Files.write(sPortal.userFile("My Files/share.txt").toPath(), "s".getBytes());
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("share.txt");
        browser.tapAction(R.drawable.new_link);
        NewLinkActivity link = browser.startNext(NewLinkActivity.class);
        assertTrue(link.findViewById(R.id.newLinkAllowEdit).isEnabled());
        createAndWaitForLink(link);

        ((Switch) link.findViewById(R.id.newLinkAllowEdit)).setChecked(true);
        ((Switch) link.findViewById(R.id.newLinkExpiration)).setChecked(true);
        assertTrue(link.findViewById(R.id.newLinkExpirationDate).isShown());
        ((TextView) link.findViewById(R.id.newLinkUrl)).setText("");
        createAndWaitForLink(link);
    }

    @Test
    public void aReadOnlyItemOffersNoEditRights() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewLinkActivity.class)
                .putExtra("RESOURCE_NAME", "r.txt").putExtra("RESOURCE_HREF", "/ServicesPortal/webdav/My%20Files/r.txt")
                .putExtra("RESOURCE_READ_ONLY", true);
        NewLinkActivity link = Robolectric.buildActivity(NewLinkActivity.class, intent).setup().get();
        assertFalse(link.findViewById(R.id.newLinkAllowEdit).isEnabled());
    }

    private static void createAndWaitForLink(final NewLinkActivity link) throws Exception {
        link.findViewById(R.id.newLinkCreate).performClick();
        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView url = link.findViewById(R.id.newLinkUrl);
                return url.getVisibility() == View.VISIBLE
                        && url.getText().toString().startsWith("https://" + sPortal.address() + "/ServicesPortal/link/");
            }
        });
    }
}
