/*
 * Gives the current time as a long and describes a time's difference from it.
 */
package com.melterio.pluginsInterfaces;

public interface TimeAndDateUtils {
    long getCurrentTime();

    String getTimeAndDateDiffDescription(long timeToDiffFrom);
}
