package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

/**
 * Sets, checks and removes the passcode that guards the app.
 */
public interface PinCodeUtils {
    /** Wrong tries allowed before the stored account is wiped. */
    int MAX_ATTEMPTS = 5;

    boolean isPinCodeSet();

    /** True when no passcode is set, or it was entered (or set) since the app started. */
    boolean isPinCodeResolved();

    /** Sets a new passcode or replaces the current one. */
    void setPinCode(String pinCode) throws EpicException;

    void removePinCode();

    /** True only when a passcode is set and pinCode is that passcode; that resolves it. */
    boolean validatePinCode(String pinCode);
}
