/*
 * Opens plain byte streams on local files. The output stream truncates an existing file, and
 * callers must close both streams.
 */
package com.melterio.fileSystem;

import com.melterio.pluginsInterfaces.JavaFileInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JavaFileImpl implements JavaFileInterface {

    @Override
    public InputStream openInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream(File file) throws IOException {
        return new FileOutputStream(file);
    }
}
