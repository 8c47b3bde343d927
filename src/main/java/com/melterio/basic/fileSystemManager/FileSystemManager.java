package com.melterio.basic.fileSystemManager;

import android.util.SparseArray;

import com.melterio.MELTERIOMobile.BuildConfig;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;
import com.melterio.storage.AndroidFileHelper;

import java.io.File;

/**
 * The app's file systems by id. They exist from construction; init hands the encryption to the
 * ones that keep their files encrypted (when the build encrypts its file systems).
 */
public class FileSystemManager {

    public static final int CLOUD_FILE_SYSTEM_ID = 0;
    public static final int SECURITY_FILE_SYSTEM_ID = 1;
    /** The user's account data: avatar and folder cache. */
    public static final int USER_DATA_FILE_SYSTEM_ID = 2;
    public static final int EXTERNAL_FILE_SYSTEM_ID = 4;
    /** Absolute paths anywhere on the device. */
    public static final int FLAT_FILE_SYSTEM_ID = 5;

    /** Needs FileInterface and JavaFileInterface in the mapper. */
    public FileSystemManager(AndroidFileHelper androidFileHelper, Mapper mapper) {
        FileInterface fileInterface = mapper.getValueForKey(FileInterface.class);
        JavaFileInterface javaFileInterface = mapper.getValueForKey(JavaFileInterface.class);
        File internal = androidFileHelper.getInternalFolder();
        boolean encrypting = BuildConfig.USE_ENC_FILE_SYSTEM;

        mFileSystems.put(CLOUD_FILE_SYSTEM_ID,
                new CloudFileSystem(new File(internal, "cloud"), encrypting, fileInterface, javaFileInterface));
        mFileSystems.put(SECURITY_FILE_SYSTEM_ID,
                new SecurityFileSystem(new File(internal, "security"), fileInterface, javaFileInterface));
        mFileSystems.put(USER_DATA_FILE_SYSTEM_ID,
                new FileSystem(new File(internal, "user"), encrypting, fileInterface, javaFileInterface));
        mFileSystems.put(EXTERNAL_FILE_SYSTEM_ID,
                new FileSystem(androidFileHelper.getExternalFolder(), false, fileInterface, javaFileInterface));
        mFileSystems.put(FLAT_FILE_SYSTEM_ID,
                new FileSystem(null, false, fileInterface, javaFileInterface));
    }

    public void init(EncryptionUtils encryptionUtils) {
        for (int i = 0; i < mFileSystems.size(); i++) {
            mFileSystems.valueAt(i).init(encryptionUtils);
        }
    }

    /** null for an unknown id. */
    public FileSystem getFileSystemById(int id) {
        return mFileSystems.get(id);
    }

    private final SparseArray<FileSystem> mFileSystems = new SparseArray<>();
}
