package com.melterio.testUtils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's named background work as a test framework sees it: idle once no name is waiting. */
@RunWith(RobolectricTestRunner.class)
public class SimpleCountingIdlingResourceTest {

    @Test
    public void idleIsToldOnlyWhenNoNameIsWaiting() {
        SimpleCountingIdlingResource work = new SimpleCountingIdlingResource("GLOBAL");
        final int[] idle = {0};
        work.registerIdleTransitionCallback(() -> idle[0]++);
        work.increment("list");
        work.increment("sheet");
        work.decrement("list");
        assertEquals(0, idle[0]);

        // Released before it was registered, while the sheet still waits.
        work.decrement("early");
        work.increment("early");
        assertEquals(0, idle[0]);

        work.decrement("sheet");
        assertEquals(1, idle[0]);
    }
}
