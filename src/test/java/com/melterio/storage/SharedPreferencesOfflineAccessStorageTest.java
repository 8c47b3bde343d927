/*
 * Tests SharedPreferencesOfflineAccessStorage over the test file systems. newRun builds a storage
 * on the same file system manager with a new Mapper, standing in for a later app run that reads
 * back what was saved. One test checks that an encoded href can be found by its decoded path, that
 * listeners hear the changes on the main looper, and that status, size and date survive a new run.
 * The other contrasts removing an entry, which keeps the local file, with removing and deleting,
 * which drops it, and checks that a late status update cannot bring a removed entry back.
 */
package com.melterio.storage;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Date;

import static com.melterio.basic.fileSystemManager.EncryptedFileSystemTest.startFileSystems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesOfflineAccessStorageTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private SharedPreferencesOfflineAccessStorage newRun(FileSystemManager fsm) {
        // The same manager is passed in, so the new storage reads what the earlier one saved.
        SharedPreferencesOfflineAccessStorage storage = new SharedPreferencesOfflineAccessStorage(mContext, fsm);
        storage.init(new Mapper());
        return storage;
    }

    @Test
    public void downloadEndFindsTheEntryByItsDecodedPathAndTheStatusIsKept() {
        FileSystemManager fsm = startFileSystems(new Mapper());
        SharedPreferencesOfflineAccessStorage storage = newRun(fsm);
        // A one-element array, so the anonymous listener can increment it.
        final int[] changes = {0};
        storage.registerListener(new SharedPreferencesOfflineAccessStorage.OfflineFilesListener() {
            @Override
            public void onOfflineFilesChanged() {
                changes[0]++;
            }
        });
        ItemInfo itemInfo = new ItemInfo();
        // The href is percent-encoded: %20 stands for a space and %26 for an ampersand.
        itemInfo.href = "Users/ann/My%20Files/a%26b.txt";
        storage.putItemInfo(itemInfo.href, itemInfo);

        // As the download listener does: the decoded path, then the encoded href.
        assertSame(itemInfo, storage.getItemInfoForHref("Users/ann/My Files/a&b.txt"));
        // The decoded path must return the very object stored under the encoded href. The date set
        // through it must persist.
        storage.getItemInfoForHref("Users/ann/My Files/a&b.txt").lastModified = new Date(1000L);
        storage.updateFileStatus(itemInfo.href, OfflineItemInfo.Status.UPDATED, 12L);
        // Listeners are notified through the main looper, so it is drained before counting the put
        // and the status update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, changes[0]);

        // The new run sees the UPDATED status, the size passed to updateFileStatus, and the date
        // set through the decoded lookup.
        OfflineItemInfo stored = newRun(fsm).getOfflineItemInfoForHref(itemInfo.href);
        assertEquals(OfflineItemInfo.Status.UPDATED, stored.status);
        assertEquals(12L, (long) stored.itemInfo.size);
        assertEquals(new Date(1000L), stored.itemInfo.lastModified);
    }

    @Test
    public void removeAndDeleteDropsTheLocalCopyButRemoveKeepsIt() throws Exception {
        FileSystemManager fsm = startFileSystems(new Mapper());
        // The file system with id 0 is where each local copy is written.
        FileSystem cloud = fsm.getFileSystemById(0);
        SharedPreferencesOfflineAccessStorage storage = newRun(fsm);
        for (String name : new String[]{"kept.txt", "gone.txt"}) {
            ItemInfo itemInfo = new ItemInfo();
            itemInfo.href = "Users/ann/" + name;
            storage.putItemInfo(itemInfo.href, itemInfo);
            // Each entry gets a one-byte local copy, so deletion can be seen afterwards.
            OutputStream out = cloud.getFileOutputStream(itemInfo.href);
            out.write(1);
            out.close();
        }

        // removeItemInfo drops only the entry, while removeItemInfoAndDelete also deletes the
        // local file.
        storage.removeItemInfo("Users/ann/kept.txt");
        storage.removeItemInfoAndDelete("Users/ann/gone.txt");
        // A download that ends after its entry was switched off changes nothing.
        storage.updateFileStatus("Users/ann/kept.txt", OfflineItemInfo.Status.UPDATED, 5L);

        // The status update above came after kept.txt was removed. The next run shows neither
        // entry, so that update did not restore it.
        SharedPreferencesOfflineAccessStorage nextRun = newRun(fsm);
        assertFalse(nextRun.hasHref("Users/ann/kept.txt"));
        assertFalse(nextRun.hasHref("Users/ann/gone.txt"));
        assertNull(nextRun.getItemInfoForHref("Users/ann/kept.txt"));
        // The kept file remains on disk after removal, while the deleted one is gone.
        assertTrue(cloud.exists("Users/ann/kept.txt"));
        assertFalse(cloud.exists("Users/ann/gone.txt"));
    }
}
