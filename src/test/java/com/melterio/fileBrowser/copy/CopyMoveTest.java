/*
 * Drives the signed-in file browser through the move and copy actions against a stub portal and
 * checks the results in the portal's files. Each test seeds files through the class-level portal,
 * builds a SignedInBrowser on it, opens an item's action sheet, taps an action icon and then
 * answers the folder picker. Results that appear later are polled with waitFor. The conflict test
 * calls copyToBox three times in a row, and each round depends on the file state the round before
 * left behind.
 */
package com.melterio.fileBrowser.copy;

import static com.melterio.testsupport.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.kp.vbox.R;
import com.melterio.testsupport.SignedInBrowser;
import com.melterio.testsupport.StubPortal;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void moveThroughThePickerLandsInTheChosenFolder() throws Exception {
        File file = sPortal.write("My Files/move.txt", "m");
        // Created before the browser is built, so the picker can reach it.
        sPortal.userFile("My Files/dest").mkdirs();
        File moved = sPortal.userFile("My Files/dest/move.txt");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("move.txt");
        browser.tapAction(R.drawable.move_icon);
        SignedInBrowser.pickFolder(browser.activity, "My Files", "dest");

        // Both conditions are needed: a copy would satisfy the first alone, so the missing source
        // is what proves a move.
        waitFor("the move", () -> moved.exists() && !file.exists());
    }

    @Test
    public void theItemsOwnFolderCannotBeChosen() throws Exception {
        sPortal.write("My Files/Moves/p.txt", "p");
        sPortal.userFile("My Files/Moves/sub").mkdirs();
        SignedInBrowser browser = new SignedInBrowser(sPortal);
        SignedInBrowser.open(browser.activity, "Moves");

        // A file and a folder inside Moves are both tried, and the picker is opened at their own
        // parent, Moves, where choosing has to stay disabled.
        for (String name : new String[]{"p.txt", "sub"}) {
            browser.showActions(name);
            browser.tapAction(R.drawable.move_icon);
            assertFalse(SignedInBrowser.openPicker(browser.activity, "My Files", "Moves").findViewById(R.id.folderBrowserChooseFolder).isEnabled());
        }
    }

    @Test
    public void aCopyNameConflictIsRenamedReplacedOrSkipped() throws Exception {
        sPortal.write("My Files/a.txt", "new");
        sPortal.write("My Files/box/a.txt", "old");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        copyToBox(browser);
        browser.sheet().findViewById(R.id.renameLayout).performClick();
        waitFor("the renamed copy", () -> sPortal.userFile("My Files/box/a (1).txt").exists());
        // Rename keeps the existing file's content and puts the copy under a numbered name.
        assertEquals("old", sPortal.read("My Files/box/a.txt"));

        copyToBox(browser);
        browser.sheet().findViewById(R.id.replaceLayout).performClick();
        waitFor("the replaced file", () -> "new".equals(sPortal.read("My Files/box/a.txt")));

        // The old content is written back so the skip round can tell whether anything was
        // overwritten.
        sPortal.write("My Files/box/a.txt", "old");
        copyToBox(browser);
        browser.sheet().findViewById(R.id.skipLayout).performClick();
        // Skip leaves no change to wait for, so the looper is idled and then the content and the
        // absence of the next numbered name, a (2), are checked.
        SignedInBrowser.idle();
        assertEquals("old", sPortal.read("My Files/box/a.txt"));
        assertFalse(sPortal.userFile("My Files/box/a (2).txt").exists());
    }

    /** Copies a.txt into box, where a.txt exists: the name conflict sheet opens. */
    private static void copyToBox(SignedInBrowser browser) throws Exception {
        browser.showActions("a.txt");
        browser.tapAction(R.drawable.copy);
        SignedInBrowser.pickFolder(browser.activity, "My Files", "box");
        // Callers click one of the sheet's rename, replace or skip entries right after this
        // returns, so the wait covers the sheet's content as well as its presence.
        waitFor("the name conflict sheet", () -> browser.sheet() != null && browser.sheet().findViewById(R.id.renameLayout) != null);
    }
}
