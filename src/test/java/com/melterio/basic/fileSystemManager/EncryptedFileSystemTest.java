/*
 * Robolectric tests of the file systems that FileSystemManager sets up. startFileSystems registers
 * the file implementations and the manager in a Mapper, then initialises the manager with the
 * encryption utilities; other test classes reuse it. Each call with a fresh Mapper acts as a new
 * run, so a file written in one run and read in another shows that the key outlives the objects.
 * The tests use id 0 as the cloud file system, 4 for shared storage and 5 to read by absolute
 * path.
 */
package com.melterio.basic.fileSystemManager;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.securityUtils.MelterioEncryptionKeyStore;
import com.melterio.basic.securityUtils.MelterioEncryptionUtils;
import com.melterio.fileSystem.FileImpl;
import com.melterio.fileSystem.JavaFileImpl;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;
import com.melterio.storage.AndroidFileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EncryptedFileSystemTest {

    /** The file system objects as the app builds them after authorisation; a new call is a new run. */
    public static FileSystemManager startFileSystems(Mapper mapper) {
        Context context = RuntimeEnvironment.getApplication();
        mapper.addValueForKey(FileInterface.class, new FileImpl());
        mapper.addValueForKey(JavaFileInterface.class, new JavaFileImpl());
        FileSystemManager fsm = new FileSystemManager(new AndroidFileHelper(context), mapper);
        mapper.addValueForKey(FileSystemManager.class, fsm);
        // The key store is given the same mapper, so it reaches the entries added above.
        fsm.init(new MelterioEncryptionUtils(new MelterioEncryptionKeyStore(mapper)));
        return fsm;
    }

    private static String read(FileSystem fileSystem, String path) throws EpicException, IOException {
        InputStream in = fileSystem.getFileInputStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // Bytes are read one at a time up to the -1 end marker and decoded as UTF-8 only at the
        // end, so a multi-byte character is never split.
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void cloudFileReadsBackInClearButIsUnreadableOnDisk() throws Exception {
        String text = "Quarterly numbers: 42, 17, 99 and a long tail of other figures";
        String path = "Users/ann/My Files/report.txt";
        CloudFileSystem cloud = (CloudFileSystem) startFileSystems(new Mapper()).getFileSystemById(0);

        OutputStream out = cloud.getFileOutputStream(path);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();

        byte[] onDisk = Files.readAllBytes(cloud.newFile(path).toPath());
        // ISO-8859-1 maps each byte to exactly one character, so any clear copy of the word on
        // disk would be found by this search.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("Quarterly"));
        ItemInfo metaData = cloud.getFileMetaData(path);
        // Metadata must report the length of the clear text, 62 characters here.
        assertEquals(text.length(), (long) metaData.size);
        assertEquals("report.txt", metaData.name);

        // The next run makes new objects; the stored key still opens the file.
        FileSystem nextRun = startFileSystems(new Mapper()).getFileSystemById(0);
        assertEquals(text, read(nextRun, path));
    }

    @Test
    public void missingFileIsFileNotFound() {
        FileSystem cloud = startFileSystems(new Mapper()).getFileSystemById(0);
        try {
            // A missing path must throw EpicException with FILE_NOT_FOUND. fail() throws
            // AssertionError, which this catch does not take.
            cloud.getFileInputStream("Users/ann/none.txt");
            fail();
        } catch (EpicException e) {
            assertEquals(EpicException.EpicErrorCode.FILE_NOT_FOUND, e.getErrorCode());
        }
    }

    @Test
    public void cameraFileIsCreatedInClearOnSharedStorage() throws Exception {
        FileSystem external = startFileSystems(new Mapper()).getFileSystemById(4);
        // create returns a java.io.File, so clear bytes are written straight to it. A new run's
        // id-5 file system must then read them back unchanged by absolute path.
        java.io.File photo = external.create("Pictures/Photo_20240101_101010.jpg");
        assertTrue(photo.isFile());
        Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
        FileSystem flat = startFileSystems(new Mapper()).getFileSystemById(5);
        assertEquals("jpeg", read(flat, photo.getAbsolutePath()));
    }
}
