package com.melterio.testUtils;

/**
 * Lets UI tests wait for named background work: waitingFor when it starts, resourceIsReady when
 * it ends.
 */
public interface IdlingResourceTestsSync {
    void waitingFor(String resourceName);

    void resourceIsReady(String resourceName);
}
