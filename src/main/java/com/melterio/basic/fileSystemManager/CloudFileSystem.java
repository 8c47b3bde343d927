package com.melterio.basic.fileSystemManager;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.StringUtils;
import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;

import java.io.File;
import java.util.Date;

/**
 * The device copies of cloud files, stored under their decoded cloud paths (for example
 * "Users/john/My Files/a.txt").
 */
public class CloudFileSystem extends FileSystem {

    CloudFileSystem(File root, boolean encrypting, FileInterface fileInterface, JavaFileInterface javaFileInterface) {
        super(root, encrypting, fileInterface, javaFileInterface);
    }

    /** Name, path, clear size and local modification date of the stored copy; FILE_NOT_FOUND without one. */
    public ItemInfo getFileMetaData(String path) throws EpicException {
        File file = newFile(path);
        if (!file.isFile()) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND, path);
        }
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.name = file.getName();
        itemInfo.href = path;
        itemInfo.extension = StringUtils.getFileExtension(file.getName());
        itemInfo.size = getFileLength(path);
        itemInfo.lastModified = new Date(file.lastModified());
        itemInfo.isFolder = false;
        return itemInfo;
    }
}
