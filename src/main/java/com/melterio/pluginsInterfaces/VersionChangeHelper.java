/*
 * Reports the current version as a string.
 */
package com.melterio.pluginsInterfaces;

public interface VersionChangeHelper {
    String getCurrentVersion();
}
