package com.melterio.basic;

/**
 * Stands for a folder whose contents are not in the cache and can't be fetched now.
 */
public class FolderInfoNotAvailable extends FolderInfo {

    public FolderInfoNotAvailable(String href) {
        this.href = href;
    }
}
