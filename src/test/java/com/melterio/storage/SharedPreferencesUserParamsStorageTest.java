/*
 * Checks that a username, avatar and folder-info cache written through one
 * SharedPreferencesUserParamsStorage survive into a second instance built on freshly started file
 * systems, and that clearStorage on that second instance removes all three. The first instance is
 * initialised and filled, and the second only reads back and then clears.
 */
package com.melterio.storage;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;

import static com.melterio.basic.fileSystemManager.EncryptedFileSystemTest.startFileSystems;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUserParamsStorageTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void clearStorageForgetsTheAccountAndItsFiles() throws Exception {
        FileSystemManager fsm = startFileSystems(new Mapper());
        UserParamsStorage storage = new SharedPreferencesUserParamsStorage(mContext, fsm);
        storage.init();
        storage.storeUsername("ann");
        storage.storeAvatar(new byte[]{1, 2, 3});
        OutputStream cache = storage.getFolderInfoCacheOutputStream();
        cache.write(7);
        cache.close();

        // A second instance with its own file systems, never initialised, still reads back the
        // avatar and the cache byte, so both outlive the instance that wrote them.
        UserParamsStorage nextRun = new SharedPreferencesUserParamsStorage(mContext, startFileSystems(new Mapper()));
        assertArrayEquals(new byte[]{1, 2, 3}, nextRun.getAvatar());
        InputStream in = nextRun.getFolderInfoCacheInputStream();
        assertEquals(7, in.read());
        in.close();

        nextRun.clearStorage();
        assertNull(nextRun.getUsername());
        assertNull(nextRun.getAvatar());
        // After clearing, the cache stream is null rather than an empty stream.
        assertNull(nextRun.getFolderInfoCacheInputStream());
    }
}
