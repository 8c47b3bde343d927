package com.melterio.core;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries objects across an activity's recreation: one stored by an activity that is being
 * recreated is handed once to the next instance of the same activity class that asks for that
 * object's class. A finishing activity stores nothing.
 */
public class LeftLuggage {

    public synchronized void store(Activity activity, Object luggage) {
        if (activity == null || luggage == null || activity.isFinishing()) {
            return;
        }
        mLuggage.put(key(activity, luggage.getClass()), luggage);
    }

    /** null when nothing was left for this activity class and value class. */
    public synchronized Object retrieve(Activity activity, Class<?> luggageClass) {
        if (activity == null) {
            return null;
        }
        return mLuggage.remove(key(activity, luggageClass));
    }

    private static String key(Activity activity, Class<?> luggageClass) {
        return activity.getClass().getName() + "/" + luggageClass.getName();
    }

    private final Map<String, Object> mLuggage = new HashMap<>();
}
