/*
 * Sets, checks and removes the passcode kept in the security file system's "passcode" file. The
 * file holds a 16-byte random salt followed by the 32-byte PBKDF2-HMAC-SHA1 hash of the passcode,
 * at 10000 iterations. setPinCode writes a new salt and hash over any earlier file, and
 * validatePinCode rehashes a candidate with the stored salt and compares. removePinCode deletes
 * the file, whose existence is all isPinCodeSet tests.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.EpicException;
import com.melterio.basic.fileSystemManager.SecurityFileSystem;
import com.melterio.pluginsInterfaces.EncryptionKeyStore;
import com.melterio.pluginsInterfaces.PinCodeUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps only a salted PBKDF2 hash of the passcode, in a file of the security file system. The
 * passcode does not wrap the file key, so the key store is not needed to check it.
 */
public class MelterioPinCodeUtils implements PinCodeUtils {

    public MelterioPinCodeUtils(EncryptionKeyStore encryptionKeyStore, SecurityFileSystem securityFileSystem) {
        mSecurityFileSystem = securityFileSystem;
    }

    @Override
    public boolean isPinCodeSet() {
        return mSecurityFileSystem.exists(PIN_FILE);
    }

    @Override
    public void setPinCode(String pinCode) throws EpicException {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        try {
            // The hash is computed before the file is opened, so a hashing failure leaves any
            // earlier passcode in place; the caught failures all turn into FAILED_SET_PIN_CODE.
            byte[] hash = hash(pinCode, salt);
            OutputStream out = mSecurityFileSystem.getFileOutputStream(PIN_FILE);
            try {
                out.write(salt);
                out.write(hash);
            } finally {
                out.close();
            }
        } catch (IOException | GeneralSecurityException | EpicException e) {
            throw new EpicException(EpicException.EpicErrorCode.FAILED_SET_PIN_CODE, e.toString());
        }
    }

    @Override
    public void removePinCode() {
        mSecurityFileSystem.delete(PIN_FILE);
    }

    @Override
    public boolean validatePinCode(String pinCode) {
        // A null candidate and a missing passcode file both count as a mismatch.
        if (pinCode == null || !isPinCodeSet()) {
            return false;
        }
        byte[] salt = new byte[SALT_LENGTH];
        // 256 bits is 32 bytes, the same length the hash method returns.
        byte[] storedHash = new byte[HASH_BITS / 8];
        try {
            InputStream in = mSecurityFileSystem.getFileInputStream(PIN_FILE);
            try {
                DataInputStream dataIn = new DataInputStream(in);
                dataIn.readFully(salt);
                dataIn.readFully(storedHash);
            } finally {
                in.close();
            }
            // MessageDigest.isEqual compares the whole arrays. A file too short for salt and hash,
            // or any read or hashing error, yields false rather than an exception.
            return MessageDigest.isEqual(storedHash, hash(pinCode, salt));
        } catch (IOException | GeneralSecurityException | EpicException e) {
            return false;
        }
    }

    private static byte[] hash(String pinCode, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pinCode.toCharArray(), salt, ITERATIONS, HASH_BITS);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static final String PIN_FILE = "passcode";
    private static final int SALT_LENGTH = 16;
    private static final int HASH_BITS = 256;
    private static final int ITERATIONS = 10000;

    private final SecurityFileSystem mSecurityFileSystem;
}
