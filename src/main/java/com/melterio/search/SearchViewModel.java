/*
 * Plain holder for the display data of one search result row.
 */
package com.melterio.search;

public class SearchViewModel {
    public int iconResourceId;
    public int itemInfoResourceId;
    public String itemName;
    public CharSequence itemDetails;
    public String href;
}
