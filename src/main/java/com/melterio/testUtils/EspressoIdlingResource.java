package com.melterio.testUtils;

import android.support.test.espresso.IdlingResource;

/**
 * Counts the app's named background work on one idling resource that Espresso can register.
 */
public class EspressoIdlingResource implements IdlingResourceTestsSync {

    @Override
    public void waitingFor(String resourceName) {
        mCountingIdlingResource.increment(resourceName);
    }

    @Override
    public void resourceIsReady(String resourceName) {
        mCountingIdlingResource.decrement(resourceName);
    }

    public IdlingResource getIdlingResource() {
        return mCountingIdlingResource;
    }

    private final SimpleCountingIdlingResource mCountingIdlingResource = new SimpleCountingIdlingResource("GLOBAL");
}
