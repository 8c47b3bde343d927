package com.melterio.pluginsInterfaces;

import java.io.File;

/**
 * File and folder operations the file systems run on the device's storage.
 */
public interface FileInterface {
    /** Makes the missing parent folders of the file; false when they can't be made. */
    boolean makeParentFolders(File file);

    /** Deletes a file, or a folder with everything in it; false when something was left. */
    boolean delete(File file);
}
