/*
 * Mutable holder for the results of an action on a resource. It keeps the file and byte counts and
 * totals as strings, along with an error type, a suggested new name and an upper-level URL, and
 * stores source and destination items behind getters and setters.
 */
package com.melterio.basic;

public class ResourceActionCursor {

    public String handler;
    public String filesCount;
    public String bytesCount;
    public String totalFiles;
    public String totalBytes;
    public String errorType;
    public String newSuggestedName;
    public String newSuggestedNameDate;
    public String upperLevelUrl;

    private ItemInfo srcResource;
    private ItemInfo destResource;

    public ItemInfo getSrcResource() {
        return srcResource;
    }

    public void setSrcResource(ItemInfo srcResource) {
        this.srcResource = srcResource;
    }

    public ItemInfo getDestResource() {
        return destResource;
    }

    public void setDestResource(ItemInfo destResource) {
        this.destResource = destResource;
    }
}
