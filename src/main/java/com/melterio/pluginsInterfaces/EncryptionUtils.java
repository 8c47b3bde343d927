package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts what is written to a stream and decrypts what is read from one.
 */
public interface EncryptionUtils {
    /** Wraps a stream so the bytes written through it reach it encrypted. */
    OutputStream encrypt(OutputStream out) throws EpicException;

    /** Wraps a stream of bytes written through encrypt, so reading gives them back in clear. */
    InputStream decrypt(InputStream in) throws EpicException;

    /** The clear length of content that takes encryptedLength bytes once encrypted. */
    long getClearLength(long encryptedLength);
}
