/*
 * Declares a single call that starts an upload of the content at one path to a target path.
 */
package com.melterio.pluginsInterfaces;

public interface BackgroundUploadHandler {
    void startUploadFile(String contentPath, String targetPath);
}
