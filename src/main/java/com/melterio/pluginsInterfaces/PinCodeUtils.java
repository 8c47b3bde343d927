package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

/**
 * Sets, checks and removes the passcode that guards the app.
 */
public interface PinCodeUtils {
    /** Wrong tries allowed before the stored account is wiped. */
    int MAX_ATTEMPTS = 5;

    boolean isPinCodeSet();

    /** Sets a new passcode or replaces the current one. */
    void setPinCode(String pinCode) throws EpicException;

    void removePinCode();

    /** True only when a passcode is set and pinCode is that passcode. */
    boolean validatePinCode(String pinCode);
}
