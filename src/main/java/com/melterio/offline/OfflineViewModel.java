package com.melterio.offline;

/**
 * One row of the offline files list.
 */
public class OfflineViewModel {
    public int iconResourceId;
    public int itemInfoResourceId;
    public String itemName;
    public CharSequence itemDetails;
}
