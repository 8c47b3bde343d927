/*
 * Serializable page of a folder listing, holding its items, whether more pages follow, its
 * permission, name, href and version. The constructor starts with an empty, mutable item list.
 */
package com.melterio.basic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class FolderInfo implements Serializable {

    public List<ItemInfo> items;
    public boolean hasMore;
    public Permission permission;
    public String name;
    public String href;
    public int versionId;
    public long lastSentTimeStamp;

    public ItemInfo.ActionsAllowed actionsAllowed;

    public FolderInfo() {
        items = new ArrayList<ItemInfo>();
    }

    public enum Permission {
        READ_ONLY,
        READ_WRITE
    }

    /**
     * Equality depends only on versionId. Two infos with different items, names or hrefs are equal
     * if their versions match, and hashCode returns versionId to stay consistent with this.
     */
    @Override
    public boolean equals(Object candidate) {
        boolean equals = false;
        if (candidate instanceof FolderInfo) {
            FolderInfo other = (FolderInfo) candidate;
            equals = (other.versionId == this.versionId);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return versionId;
    }
}
