/*
 * Helpers for local files: creating a file's missing parent folders and deleting a file or a
 * folder tree.
 */
package com.melterio.fileSystem;

import com.melterio.pluginsInterfaces.FileInterface;

import java.io.File;

public class FileImpl implements FileInterface {

    @Override
    public boolean makeParentFolders(File file) {
        File parent = file.getParentFile();
        // A parent that exists as a plain file gives false.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    @Override
    public boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because only an empty directory can be deleted. A child's
                // failure is ignored here but makes the folder's own delete fail.
                delete(child);
            }
        }
        // Succeeds when the file is gone, even if it was already absent.
        return file.delete() || !file.exists();
    }
}
