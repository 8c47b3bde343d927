package com.melterio.basic.fileSystemManager;

import com.melterio.pluginsInterfaces.FileInterface;
import com.melterio.pluginsInterfaces.JavaFileInterface;

import java.io.File;

/**
 * The private files of the key store and the passcode. They are not encrypted with the key they
 * hold.
 */
public class SecurityFileSystem extends FileSystem {

    SecurityFileSystem(File root, FileInterface fileInterface, JavaFileInterface javaFileInterface) {
        super(root, false, fileInterface, javaFileInterface);
    }
}
