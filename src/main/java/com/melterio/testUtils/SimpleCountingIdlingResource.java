/*
 * Tracks named pending resources so Espresso tests wait until every name has been released.
 * increment and decrement change a per-name count in the inner map, which takes a lock on its own
 * map for each operation. isIdleNow reports idle only when no name has a count of zero or more.
 * When a change leaves a name at zero and nothing else is waiting, the callback that Espresso
 * registered is told that the resource has gone idle.
 */
package com.melterio.testUtils;

import android.support.test.espresso.IdlingResource;
import android.support.test.espresso.core.deps.guava.base.Preconditions;
import android.util.Log;

import com.melterio.basic.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimpleCountingIdlingResource implements IdlingResource {


    /**
     * Per-name counts. Idleness is computed from this map alone.
     */
    private final CounterMap mResourcesCounter = new CounterMap();

    /**
     * Raised by each increment call and never lowered by decrement.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    private final String mSimpleCountingName;

    /**
     * Volatile so a callback registered on one thread is seen by threads that call increment or
     * decrement.
     */
    private volatile ResourceCallback resourceCallback;

    /**
     * A null name fails at once with a NullPointerException from checkNotNull.
     */
    public SimpleCountingIdlingResource(String resourceName) {
        mSimpleCountingName = Preconditions.checkNotNull(resourceName);
    }

    @Override
    public String getName() {
        return mSimpleCountingName;
    }


    /**
     * Espresso polls this method, so the whole map is logged on every poll before the waiting
     * names are counted.
     */
    @Override
    public boolean isIdleNow() {
        logWaitingResources();
        return mResourcesCounter.countWaitingResources() == 0;

    }

    @Override
    public void registerIdleTransitionCallback(final ResourceCallback resourceCallback) {
        this.resourceCallback = resourceCallback;
    }

    /**
     * Example: with "load" absent, add stores 1 and returns 1, so no callback fires. If an early
     * decrement left "load" at -1, add removes the entry and returns 0.
     */
    public void increment(String resourceName) {
        Logger.log(Log.INFO, "IdleResource", "wait for " + resourceName);
        int counterVal = mResourcesCounter.add(resourceName);
        // A zero here means this registration cancelled an earlier release of the same name, which
        // left that name at zero; it is idle only when no other name is waiting.
        if (counterVal == 0 && mResourcesCounter.countWaitingResources() == 0 && resourceCallback != null) {
            resourceCallback.onTransitionToIdle();
        }
        counter.getAndIncrement();
    }


    /**
     * Example: with "load" at 2, remove stores 1 and returns 1, so the name is still waiting. At 1
     * the entry is removed and 0 is returned. If the name is absent, -1 is stored and returned,
     * and no callback fires.
     */
    public void decrement(String resourceName) {
        Logger.log(Log.INFO, "IdleResource", resourceName + " is ready");
        int counterVal = mResourcesCounter.remove(resourceName);
        // Zero means this name's last registration was just released; it is idle only when no
        // other name is still waiting.
        if (counterVal == 0 && mResourcesCounter.countWaitingResources() == 0 && resourceCallback != null) {
            resourceCallback.onTransitionToIdle();
        }
    }

    public void logWaitingResources() {
        mResourcesCounter.logWaitingResources();
    }

    // A count of -1 marks a resource that was released before it was registered.
    private class CounterMap {
        private final ConcurrentMap<String, Integer> mResourceCounts = new ConcurrentHashMap<>();

        /**
         * Only counts of zero or more are waiting, so entries left negative by early releases do
         * not keep the resource busy. The count runs under the lock so add and remove cannot
         * change the map partway through.
         */
        public Integer countWaitingResources() {
            synchronized (mResourceCounts) {
                Integer count = 0;
                for (Map.Entry<String, Integer> resource : mResourceCounts.entrySet()) {
                    if (resource.getValue() >= 0) {
                        count++;
                    }
                }
                return count;
            }

        }

        /**
         * Includes the negative entries, so it can be larger than countWaitingResources.
         */
        public Integer size() {
            synchronized (mResourceCounts) {
                return mResourceCounts.size();
            }

        }

        /**
         * A name whose count reaches 0 is removed instead of being stored as 0. Example: -1
         * becomes no entry and returns 0, and 3 becomes 4. A count of -2 becomes -1, which is
         * stored and still counts as not waiting.
         */
        public Integer add(String resourceName) {
            synchronized (mResourceCounts) {
                Integer count;
                if (mResourceCounts.containsKey(resourceName)) {
                    count = mResourceCounts.get(resourceName);
                    if (count == -1) {
                        mResourceCounts.remove(resourceName);
                        count = 0;
                    } else {
                        count = count + 1;
                        mResourceCounts.put(resourceName, count);
                    }
                } else {
                    count = 1;
                    mResourceCounts.put(resourceName, 1);
                }
                return count;
            }

        }

        /**
         * Example: 1 removes the entry and returns 0, and 3 becomes 2. An existing -1 becomes -2,
         * so repeated early releases pile up below zero.
         */
        public Integer remove(String resourceName) {
            synchronized (mResourceCounts) {
                Integer count;
                if (mResourceCounts.containsKey(resourceName)) {
                    count = mResourceCounts.get(resourceName);
                    if (count == 1) {
                        mResourceCounts.remove(resourceName);
                        count = 0;
                    } else {
                        count = count - 1;
                        mResourceCounts.put(resourceName, count);
                    }
                } else {
                    count = -1;
                    mResourceCounts.put(resourceName, count);
                }
                return count;
            }
        }

        /**
         * Logs every entry, including the negative ones that are not waiting.
         */
        public void logWaitingResources() {
            synchronized (mResourceCounts) {
                for (final Map.Entry<String, Integer> resource : mResourceCounts.entrySet()) {
                    Logger.log(Log.INFO, "IdleResource", "Items in waitingList  " +
                            resource.getKey() + ":" + String.valueOf(resource.getValue()));
                }
            }
        }
    }


}
