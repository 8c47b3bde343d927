/*
 * Turns plain streams into AES-CTR streams for the encrypting file systems. encrypt writes a
 * random IV in clear and wraps the stream, and decrypt reads that IV back before wrapping.
 * getClearLength takes the 16-byte overhead off for size reports. Each cipher is built with the
 * key store's key.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.EncryptionUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode with the key store's key. Each encrypted stream starts with its own random
 * 16-byte IV, so the encrypted form is the clear length plus 16 bytes.
 */
public class MelterioEncryptionUtils implements EncryptionUtils {

    public MelterioEncryptionUtils(EncryptionKeyStore encryptionKeyStore) {
        mEncryptionKeyStore = encryptionKeyStore;
    }

    @Override
    public OutputStream encrypt(OutputStream out) throws EpicException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        // The cipher is built before the IV is written, so a key or cipher failure leaves the
        // target stream untouched.
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);
        try {
            out.write(iv);
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.CANT_WRITE_TO_LOCAL_FILE_SYSTEM, e.toString());
        }
        return new CipherOutputStream(out, cipher);
    }

    @Override
    public InputStream decrypt(InputStream in) throws EpicException {
        byte[] iv = new byte[IV_LENGTH];
        try {
            // A file shorter than 16 bytes ends readFully early and is reported as FILE_NOT_FOUND.
            new DataInputStream(in).readFully(iv);
        } catch (IOException e) {
            throw new EpicException(EpicException.EpicErrorCode.FILE_NOT_FOUND, "no encryption header");
        }
        return new CipherInputStream(in, getCipher(Cipher.DECRYPT_MODE, iv));
    }

    @Override
    public long getClearLength(long encryptedLength) {
        // CTR without padding keeps the body as long as the clear data, so a 116-byte file holds
        // 100 clear bytes; a file of 16 bytes or fewer counts as empty.
        return Math.max(0, encryptedLength - IV_LENGTH);
    }

    private Cipher getCipher(int mode, byte[] iv) throws EpicException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(mEncryptionKeyStore.getKey(), "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new EpicException(EpicException.EpicErrorCode.INTERNAL_ERROR, e.toString());
        }
    }

    private static final int IV_LENGTH = 16;

    private final EncryptionKeyStore mEncryptionKeyStore;
}
