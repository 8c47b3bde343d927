package com.melterio.core.application;

import android.app.Application;

import com.melterio.MELTERIOMobile.BuildConfig;
import com.melterio.basic.Mapper;
import com.melterio.initializer.MainAppInitializer;

/**
 * Holds the app's Mapper. The services that need no passcode are wired at start; the rest once
 * the passcode is resolved, through initBackend.
 */
public class MelterioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        mMapper = new MainAppInitializer().coreInit(this, isAuthorized());
    }

    /** Runs the second phase once; screens and the transfer service may all ask for it. */
    public synchronized void initBackend() {
        if (!mBackendInitialized) {
            new MainAppInitializer().afterPinCodeResolvedInit(this, mMapper);
            mBackendInitialized = true;
        }
    }

    public Mapper getMapper() {
        return mMapper;
    }

    /** Only the container-managed flavours wait for an authorisation; this one has none. */
    public static boolean isAuthorized() {
        return "melterio".equals(BuildConfig.FLAVOR_mdm);
    }

    public boolean isPinCodeValidated() {
        return mPinCodeValidated;
    }

    public void setPinCodeValidated(boolean pinCodeValidated) {
        mPinCodeValidated = pinCodeValidated;
    }

    private Mapper mMapper;
    private boolean mBackendInitialized;
    private boolean mPinCodeValidated;
}
