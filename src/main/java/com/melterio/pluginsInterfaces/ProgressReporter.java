/*
 * Receives progress as a total and a count of handled bytes.
 */
package com.melterio.pluginsInterfaces;

public interface ProgressReporter {
    void onProgress(Long total, Long handledBytes);
}
