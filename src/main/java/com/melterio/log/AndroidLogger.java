/*
 * Hands each log line from the shared Logger straight to the platform log, keeping its priority
 * level.
 */
package com.melterio.log;

import android.util.Log;

import com.melterio.basic.Logger;

public class AndroidLogger implements Logger.LogWriter {

    @Override
    public void log(int level, String tag, String msg) {
        Log.println(level, tag, msg);
    }
}
