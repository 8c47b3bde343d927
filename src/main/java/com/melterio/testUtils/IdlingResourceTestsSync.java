package com.melterio.testUtils;

/**
 * Lets UI tests wait for named background work: each waitingFor is matched by one resourceIsReady.
 */
public interface IdlingResourceTestsSync {
    void waitingFor(String resourceName);

    void resourceIsReady(String resourceName);
}
