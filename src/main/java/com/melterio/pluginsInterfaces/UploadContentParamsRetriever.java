package com.melterio.pluginsInterfaces;

import java.io.InputStream;

/**
 * Reads the size, name and bytes of a piece of content to upload.
 */
public interface UploadContentParamsRetriever {
    long getContentSize();

    String getContentName();

    InputStream getContentInputStream();

    interface Factory {
        /** Returns null for a content path it can't read. */
        UploadContentParamsRetriever createNewInstance(String contentPath);
    }
}
