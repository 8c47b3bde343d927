package com.melterio.fileBrowser.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.kp.vbox.R;
import com.melterio.commands.StubPortal;
import com.melterio.testsupport.SignedInBrowser;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    @ClassRule
    public static final StubPortal sPortal = new StubPortal();

    @Test
    public void moveThroughThePickerLandsInTheChosenFolder() throws Exception {
        final File file = sPortal.userFile("My Files/move.txt");
        write(file, "m");
        sPortal.userFile("My Files/dest").mkdirs();
        final File moved = sPortal.userFile("My Files/dest/move.txt");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        browser.showActions("move.txt");
        browser.tapAction(R.drawable.move_icon);
        browser.pickFolder("My Files", "dest");

        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return moved.exists() && !file.exists();
            }
        });
    }

    @Test
    public void theItemsOwnFolderCannotBeChosen() throws Exception {
        write(sPortal.userFile("My Files/Moves/p.txt"), "p");
        sPortal.userFile("My Files/Moves/sub").mkdirs();
        SignedInBrowser browser = new SignedInBrowser(sPortal);
        SignedInBrowser.open(browser.activity, "Moves");

        for (String name : new String[]{"p.txt", "sub"}) {
            browser.showActions(name);
            browser.tapAction(R.drawable.move_icon);
            assertFalse(browser.openPicker("My Files", "Moves").findViewById(R.id.folderBrowserChooseFolder).isEnabled());
        }
    }

    @Test
    public void aCopyNameConflictIsRenamedReplacedOrSkipped() throws Exception {
        write(sPortal.userFile("My Files/a.txt"), "new");
        final File existing = sPortal.userFile("My Files/box/a.txt");
        write(existing, "old");
        final File renamed = sPortal.userFile("My Files/box/a (1).txt");
        SignedInBrowser browser = new SignedInBrowser(sPortal);

        copyToBox(browser);
        browser.sheet().findViewById(R.id.renameLayout).performClick();
        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return renamed.exists();
            }
        });
        assertEquals("old", read(existing));

        copyToBox(browser);
        browser.sheet().findViewById(R.id.replaceLayout).performClick();
        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "new".equals(read(existing));
            }
        });

        write(existing, "old");
        copyToBox(browser);
        browser.sheet().findViewById(R.id.skipLayout).performClick();
        SignedInBrowser.idle();
        assertEquals("old", read(existing));
        assertFalse(sPortal.userFile("My Files/box/a (2).txt").exists());
    }

    /** Copies a.txt into box, where a.txt exists: the name conflict sheet opens. */
    private static void copyToBox(final SignedInBrowser browser) throws Exception {
        browser.showActions("a.txt");
        browser.tapAction(R.drawable.copy);
        browser.pickFolder("My Files", "box");
        SignedInBrowser.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return browser.activity.getSupportFragmentManager().findFragmentByTag(com.melterio.views.BottomDialog.class.getName()) != null
                        && browser.sheet().findViewById(R.id.renameLayout) != null;
            }
        });
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }
}
