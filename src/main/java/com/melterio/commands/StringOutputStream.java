package com.melterio.commands;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects a response body; toString decodes it as UTF-8.
 */
public class StringOutputStream extends ByteArrayOutputStream {

    @Override
    public synchronized String toString() {
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
