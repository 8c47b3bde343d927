package com.melterio.pluginsInterfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the raw byte streams of a file on the device.
 */
public interface JavaFileInterface {
    InputStream openInputStream(File file) throws IOException;

    /** Replaces the file's content. */
    OutputStream openOutputStream(File file) throws IOException;
}
