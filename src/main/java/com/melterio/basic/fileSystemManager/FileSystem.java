package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.pluginsInterfaces.EncryptionUtils;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A store of files under one folder, addressed by paths relative to it (absolute paths when it has
 * no folder). An encrypting file system keeps every file encrypted on the device and streams it in
 * clear; it refuses streams until FileSystemManager.init gave it the encryption.
 */
public class FileSystem {

    FileSystem(File root, boolean encrypting, FileInterface fileInterface, JavaFileInterface javaFileInterface) {
        mRoot = root;
        mEncrypting = encrypting;
        mFileInterface = fileInterface;
        mJavaFileInterface = javaFileInterface;
    }

    void init(EncryptionUtils encryptionUtils) {
        mEncryptionUtils = encryptionUtils;
    }

    /** The device file for the path; nothing is made. */
    public File newFile(String path) {
        return mRoot == null ? new File(path) : new File(mRoot, path);
    }

    /** Makes an empty file at the path, with its folders, unless it exists. */
    public File create(String path) throws EpicException {
        File file = newFile(path);
        try {
            if (!mFileInterface.makeParentFolders(file) || !(file.createNewFile() || file.isFile())) {
                throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM, path);
            }
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM, path);
        }
        return file;
    }

    public boolean exists(String path) {
        return newFile(path).isFile();
    }

    /** The file's content in clear; FILE_NOT_FOUND when there is no such file. */
    public InputStream getFileInputStream(String path) throws EpicException {
        File file = newFile(path);
        if (!file.isFile()) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND, path);
        }
        InputStream in;
        try {
            in = mJavaFileInterface.openInputStream(file);
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND, path);
        }
        if (!mEncrypting) {
            return in;
        }
        try {
            return getEncryptionUtils().decrypt(in);
        } catch (EpicException e) {
            closeQuietly(in);
            throw e;
        }
    }

    /** Replaces the file's content (making it and its folders) with what is written to the stream. */
    public OutputStream getFileOutputStream(String path) throws EpicException {
        File file = newFile(path);
        EncryptionUtils encryptionUtils = mEncrypting ? getEncryptionUtils() : null;
        OutputStream out;
        try {
            if (!mFileInterface.makeParentFolders(file)) {
                throw new IOException(path);
            }
            out = mJavaFileInterface.openOutputStream(file);
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM, path);
        }
        if (encryptionUtils == null) {
            return out;
        }
        try {
            return encryptionUtils.encrypt(out);
        } catch (EpicException e) {
            closeQuietly(out);
            throw e;
        }
    }

    /** The length of the file's content in clear, 0 when there is no such file. */
    public long getFileLength(String path) {
        long length = newFile(path).length();
        return mEncrypting && length > 0 ? getClearLength(length) : length;
    }

    /** Deletes the file (or folder) at the path; a missing one counts as deleted. */
    public boolean delete(String path) {
        return mFileInterface.delete(newFile(path));
    }

    private long getClearLength(long length) {
        return mEncryptionUtils != null ? mEncryptionUtils.getClearLength(length) : length;
    }

    private EncryptionUtils getEncryptionUtils() throws EpicException {
        if (mEncryptionUtils == null) {
            throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR, "file system not initialized");
        }
        return mEncryptionUtils;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    private final File mRoot;
    private final boolean mEncrypting;
    private final FileInterface mFileInterface;
    private final JavaFileInterface mJavaFileInterface;
    private EncryptionUtils mEncryptionUtils;
}
