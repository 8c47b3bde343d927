/*
 * Supplies the file encryption key. The first getKey reads the 32-byte key from "files.key" in the
 * security file system, or, when that file is absent, fills a new key from SecureRandom and writes
 * it there. The key is then cached in the instance. The security file system stores files
 * unencrypted, so the key file holds the raw bytes.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Keeps a random 256-bit AES key in a file of the security file system, made on first use.
 */
public class MelterioEncryptionKeyStore implements EncryptionKeyStore {

    /** Needs the FileSystemManager in the mapper. */
    public MelterioEncryptionKeyStore(Mapper mapper) {
        FileSystemManager fsm = mapper.getValueForKey(FileSystemManager.class);
        mSecurityFileSystem = fsm.getFileSystemById(FileSystemManager.SECURITY_FILE_SYSTEM_ID);
    }

    @Override
    public byte[] getKey() throws EpicException {
        // Every instance (a folder picker builds its own) must end up with the one stored key.
        synchronized (MelterioEncryptionKeyStore.class) {
            // The lock is class-wide, so once one instance has written the file, another
            // instance's existence check sees it and reads the same key instead of generating a
            // second one.
            if (mKey == null) {
                try {
                    // A key file shorter than 32 bytes makes readFully fail with an IOException,
                    // which is reported as FAILED_GENERATE_ENCRYPTION_KEY.
                    mKey = mSecurityFileSystem.exists(KEY_FILE) ? readKey() : generateKey();
                } catch (IOException e) {
                    throw new EpicException(EpicException.EpicErrorCode.FAILED_GENERATE_ENCRYPTION_KEY, e.toString());
                }
            }
            // A copy is returned so a caller changing the array cannot alter the cached key.
            return mKey.clone();
        }
    }

    private byte[] readKey() throws EpicException, IOException {
        byte[] key = new byte[KEY_LENGTH];
        InputStream in = mSecurityFileSystem.getFileInputStream(KEY_FILE);
        try {
            new DataInputStream(in).readFully(key);
        } finally {
            in.close();
        }
        return key;
    }

    private byte[] generateKey() throws EpicException, IOException {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        OutputStream out = mSecurityFileSystem.getFileOutputStream(KEY_FILE);
        try {
            out.write(key);
        } finally {
            out.close();
        }
        return key;
    }

    private static final String KEY_FILE = "files.key";
    private static final int KEY_LENGTH = 32;

    private final FileSystem mSecurityFileSystem;
    private byte[] mKey;
}
