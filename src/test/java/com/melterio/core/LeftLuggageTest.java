/*
 * Tests that LeftLuggage passes a stored object on to the next activity: the object is found by
 * its type, handed out once only, and dropped when a finishing activity stores it.
 */
package com.melterio.core;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class LeftLuggageTest {

    @Test
    public void luggageReachesTheRecreatedActivityOnceAndAFinishingOneLeavesNone() {
        LeftLuggage leftLuggage = new LeftLuggage();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        StringBuilder flows = new StringBuilder("flows");
        leftLuggage.store(first, flows);

        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // A lookup by a type that doesn't match returns null without consuming the entry, since
        // the StringBuilder lookup right after still gets the same instance.
        assertNull(leftLuggage.retrieve(recreated, String.class));
        assertSame(flows, leftLuggage.retrieve(recreated, StringBuilder.class));
        assertNull(leftLuggage.retrieve(recreated, StringBuilder.class));

        // Calling finish() first makes the activity finishing, so what it stores must not reach
        // the next activity.
        recreated.finish();
        leftLuggage.store(recreated, new StringBuilder("stale"));
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(leftLuggage.retrieve(next, StringBuilder.class));
    }
}
