/*
 * Turns the current folder listing from an ItemsBrowser into display values: names, sizes,
 * permissions and badge flags. The ItemsBrowser is fetched once from the Mapper in the constructor
 * and backs every index-based getter. The static helpers format byte counts in powers of 1024 and
 * need no instance. The offline badge looks up SharedPreferencesOfflineAccessStorage on each call.
 */
package com.melterio.fileBrowser;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

public class FileBrowserPresenter {
    /**
     * Binary units: each threshold is 1024 times the one before it.
     */
    public static final double KILO_BYTE_THRESHOLD = 1024.0;
    public static final double MEGA_BYTE_THRESHOLD = Math.pow(KILO_BYTE_THRESHOLD, 2);
    public static final double GIGA_BYTE_THRESHOLD = Math.pow(KILO_BYTE_THRESHOLD, 3);
    public static final double TERA_BYTE_THRESHOLD = Math.pow(KILO_BYTE_THRESHOLD, 4);

    private final Mapper mMapper;
    private final ItemsBrowser mItemsBrowser;

    public FileBrowserPresenter(Mapper theMapper) {

        mMapper = theMapper;
        mItemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
    }

    public String getCurrentFolderName() {
        return mItemsBrowser.getName();
    }

    public String getCurrentFolderHref() {
        return mItemsBrowser.getHref();
    }

    /**
     * A missing item or missing name gives "" instead of null, so it can be set directly as view
     * text.
     */
    public String getItemNameAtIndex(int index) {
        ItemInfo itemInfo = getItemInfo(index);
        return (itemInfo == null || itemInfo.name == null) ? "" : itemInfo.name;
    }

    /**
     * Folders and missing items give null, which callers read as "no size part".
     */
    protected String getItemSizeAtIndex(int index) {
        String sizeText = null;
        ItemInfo itemInfo = getItemInfo(index);
        if (itemInfo != null && !itemInfo.isFolder) {
            sizeText = bytesToTextUnits(itemInfo.size);
        }
        return sizeText;
    }

    /**
     * Picks the largest unit below the size and shows one decimal. Example: 1536 bytes is
     * 1536/1024, giving "1.5 KB". Exactly 1 gives the singular "1 byte", and 0 gives "0 bytes".
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    public static String bytesToTextUnits(Long size) {
        String sizeText;
        if (1L == size) {
            sizeText = "1 byte";
        } else if (size < KILO_BYTE_THRESHOLD) {
            sizeText = size + " bytes";
        } else if (size < MEGA_BYTE_THRESHOLD) {
            double kb = (double) size / KILO_BYTE_THRESHOLD;
            sizeText = String.format("%.1f", kb) + " KB";
        } else if (size < GIGA_BYTE_THRESHOLD) {
            double mb = (double) size / MEGA_BYTE_THRESHOLD;
            sizeText = String.format("%.1f", mb) + " MB";
        } else if (size < TERA_BYTE_THRESHOLD) {
            double gb = (double) size / GIGA_BYTE_THRESHOLD;
            sizeText = String.format("%.1f", gb) + " GB";
        } else {
            double tb = (double) size / TERA_BYTE_THRESHOLD;
            sizeText = String.format("%.1f", tb) + " TB";
        }
        return sizeText;
    }

    /**
     * The unit is chosen from normalizer but applied to size, so two values share one scale. No
     * unit suffix is added. Example: size 536,870,912 with normalizer 2 GiB falls in the GB band,
     * giving "0.50". Below 1024 the raw size is returned without decimals.
     */
    public static String bytesToTextByNormalizer(Long size, Long normalizer) {
        String sizeText;
        if (normalizer < KILO_BYTE_THRESHOLD) {
            sizeText = size.toString();
        } else if (normalizer < MEGA_BYTE_THRESHOLD) {
            double kb = (double) size / KILO_BYTE_THRESHOLD;
            sizeText = String.format("%.2f", kb);
        } else if (normalizer < GIGA_BYTE_THRESHOLD) {
            double mb = (double) size / MEGA_BYTE_THRESHOLD;
            sizeText = String.format("%.2f", mb);
        } else if (normalizer < TERA_BYTE_THRESHOLD) {
            double gb = (double) size / GIGA_BYTE_THRESHOLD;
            sizeText = String.format("%.2f", gb);
        } else {
            double tb = (double) size / TERA_BYTE_THRESHOLD;
            sizeText = String.format("%.2f", tb);
        }
        return sizeText;
    }

    public int getNumOfItems() {
        return mItemsBrowser.getNumberOfItems();
    }

    /**
     * All per-position data goes through this call, so positions must be below getNumOfItems().
     */
    protected ItemInfo getItemInfo(int i) {
        return mItemsBrowser.getItemAtIndex(i);
    }

    public boolean isErrorOccur() {
        return mItemsBrowser.isErrorOccur();
    }

    public int getScrollPosition() {
        return mItemsBrowser.getScrollPosition();
    }

    public boolean shouldAllowCreateFolder() {
        // A null actions object means both create actions are disallowed.
        return (mItemsBrowser.getActionsAllowed() != null && mItemsBrowser.getActionsAllowed().createFolder);
    }

    public boolean shouldAllowCreateFile() {
        return (mItemsBrowser.getActionsAllowed() != null && mItemsBrowser.getActionsAllowed().createFile);
    }

    /**
     * Search is hidden only inside the backup area, which is identified by the "backups" href.
     */
    public boolean shouldShowSearchAction(String parentsHref) {
        return !parentsHref.equals("backups");
    }

    public boolean shouldShowHasLinks(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return itemInfo.hasLinks;
    }

    public boolean shouldShowIsShared(int position) {
        ItemInfo itemInfo = getItemInfo(position);
        return itemInfo.isShared;
    }

    public boolean shouldShowIsAvailableOffline(int position) {
        // The item is marked as available offline when its href is present in the offline storage.
        SharedPreferencesOfflineAccessStorage offlineFilesStorage = mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        ItemInfo info = getItemInfo(position);
        return offlineFilesStorage.hasHref(info.href);
    }

}
