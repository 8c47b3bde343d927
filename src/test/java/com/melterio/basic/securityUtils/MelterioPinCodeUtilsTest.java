/*
 * Robolectric tests of MelterioPinCodeUtils over the security file system, id 1, that
 * startFileSystems builds. newRun makes a fresh mapper, file systems and key store each time. A
 * passcode set in one run and checked in another therefore shows it is kept in storage. The tests
 * cover validation, replacement and removal, and check that the stored "passcode" file does not
 * hold the digits.
 */
package com.melterio.basic.securityUtils;

import com.melterio.basic.Mapper;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.basic.fileSystemManager.SecurityFileSystem;
import com.melterio.pluginsInterfaces.PinCodeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.melterio.basic.fileSystemManager.EncryptedFileSystemTest.startFileSystems;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MelterioPinCodeUtilsTest {

    private static PinCodeUtils newRun() {
        Mapper mapper = new Mapper();
        FileSystemManager fsm = startFileSystems(mapper);
        return new MelterioPinCodeUtils(new MelterioEncryptionKeyStore(mapper),
                (SecurityFileSystem) fsm.getFileSystemById(1));
    }

    @Test
    public void rightPasscodeIsAcceptedAndWrongOneRefused() throws Exception {
        newRun().setPinCode("2580");

        PinCodeUtils nextRun = newRun();
        assertTrue(nextRun.isPinCodeSet());
        // A reversed code and an empty code must both be refused before the right one is accepted.
        assertFalse(nextRun.validatePinCode("0852"));
        assertFalse(nextRun.validatePinCode(""));
        assertTrue(nextRun.validatePinCode("2580"));
    }

    @Test
    public void passcodeIsNotStoredInClear() throws Exception {
        Mapper mapper = new Mapper();
        FileSystemManager fsm = startFileSystems(mapper);
        // A null key store is passed here; the test expects setPinCode to work without one.
        new MelterioPinCodeUtils(null, (SecurityFileSystem) fsm.getFileSystemById(1)).setPinCode("97531");
        byte[] stored = Files.readAllBytes(fsm.getFileSystemById(1).newFile("passcode").toPath());
        // The file is read raw as ISO-8859-1, one character per byte, so the digits stored in
        // clear would be found.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("97531"));
    }

    @Test
    public void changedPasscodeReplacesTheOldAndRemovedOneOpensNothing() throws Exception {
        PinCodeUtils pinCodeUtils = newRun();
        pinCodeUtils.setPinCode("1111");
        pinCodeUtils.setPinCode("2222");
        assertFalse(pinCodeUtils.validatePinCode("1111"));
        assertTrue(pinCodeUtils.validatePinCode("2222"));

        // Removal in one run must leave nothing that the next run can validate.
        pinCodeUtils.removePinCode();
        PinCodeUtils nextRun = newRun();
        assertFalse(nextRun.isPinCodeSet());
        assertFalse(nextRun.validatePinCode("2222"));
    }
}
