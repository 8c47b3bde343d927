/*
 * Reports device, operating system, app version and SDK level details.
 */
package com.melterio.pluginsInterfaces;

public interface Device {
    String getDeviceName();

    String getDeviceUniqueId();

    String getOSName();

    String getAppVersion();

    int getSdkLevel();
}
