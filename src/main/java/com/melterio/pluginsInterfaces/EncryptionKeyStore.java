package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

/**
 * Keeps the key the app's local files are encrypted with.
 */
public interface EncryptionKeyStore {
    /**
     * The same key on every call and every run; it is made on the first call.
     * Throws FAILED_GENERATE_ENCRYPTION_KEY when it can be neither read nor made.
     */
    byte[] getKey() throws EpicException;
}
