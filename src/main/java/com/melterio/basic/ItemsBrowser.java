/*
 * Holds the state of the folder being browsed: its items, permissions, name, href, paging flag,
 * version, an error flag and the scroll positions of folders already visited. changeFolder
 * replaces the whole state, or resets it on null. addItems appends a further page. The getters
 * read one field each. A read-write lock guards the fields, so readers can run together while a
 * writer runs alone. The scroll-position map is read and written without that lock. Getters hand
 * out the stored ItemInfo and ActionsAllowed objects themselves, not copies.
 */
package com.melterio.basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ItemsBrowser {

    private List<ItemInfo> mListOfItems;
    private ItemInfo.ActionsAllowed mActionsAllowed;
    private FolderInfo.Permission mPermission;
    private String mName;
    private String mHref;
    private boolean mHasMore;
    private int mVersionId;
    private boolean mIsErrorOccur;
    private int mScrollPosition;
    private ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Keyed by folder href. Entries survive changeFolder and resets, so returning to a folder gets
     * back its earlier position.
     */
    private Map<String,Integer> mScrollPositionMap = new HashMap<>();

    public ItemsBrowser() {
        setParamsToDefaults();
    }

    public boolean canGoBack() {
        mReadWriteLock.readLock().lock();
        // A null or empty href, which is what setParamsToDefaults sets, means there is nowhere to
        // go back to.
        boolean canGoBack = !(mHref == null || mHref.isEmpty());
        mReadWriteLock.readLock().unlock();

        return canGoBack;
    }

    public void changeFolder(FolderInfo folderInfo) {
        mReadWriteLock.writeLock().lock();
        // A null folder resets the state: empty name and href, read-only, no allowed actions,
        // versionId -1 and no items. The error flag is left as it was.
        if(folderInfo == null) {
            setParamsToDefaults();
        } else {
            mActionsAllowed = folderInfo.actionsAllowed;
            mPermission = folderInfo.permission;
            mName = folderInfo.name;
            mHref = folderInfo.href;
            mHasMore = folderInfo.hasMore;
            mVersionId = folderInfo.versionId;
            // Copying the list keeps later changes to folderInfo.items out of this browser, and
            // keeps addItems from growing the caller's list.
            mListOfItems = new ArrayList<>(folderInfo.items);
        }
        mReadWriteLock.writeLock().unlock();
    }

    public void addItems(FolderInfo folderInfo) {
        mReadWriteLock.writeLock().lock();
        // Appends without removing duplicates, so a page added twice doubles its items. Only
        // mHasMore is taken from the new page; name, href and version stay as they were.
        mListOfItems.addAll(folderInfo.items);
        mHasMore = folderInfo.hasMore;
        mReadWriteLock.writeLock().unlock();
    }

    public String getName() {
        mReadWriteLock.readLock().lock();
        String name = mName;
        mReadWriteLock.readLock().unlock();

        return name;
    }

    public FolderInfo.Permission getPermission() {
        mReadWriteLock.readLock().lock();
        FolderInfo.Permission permission = mPermission;
        mReadWriteLock.readLock().unlock();

        return permission;
    }

    public ItemInfo.ActionsAllowed getActionsAllowed() {
        mReadWriteLock.readLock().lock();
        ItemInfo.ActionsAllowed actionsAllowed = mActionsAllowed;
        mReadWriteLock.readLock().unlock();

        return actionsAllowed;
    }

    public String getHref() {
        mReadWriteLock.readLock().lock();
        String href = mHref;
        mReadWriteLock.readLock().unlock();

        return href;
    }

    public boolean getHasMore() {
        mReadWriteLock.readLock().lock();
        boolean hasMore = mHasMore;
        mReadWriteLock.readLock().unlock();

        return hasMore;
    }

    public int getVersionId() {
        mReadWriteLock.readLock().lock();
        int versionId = mVersionId;
        mReadWriteLock.readLock().unlock();

        return versionId;
    }

    public boolean isErrorOccur() {
        mReadWriteLock.readLock().lock();
        boolean isErrorOccur = mIsErrorOccur;
        mReadWriteLock.readLock().unlock();

        return isErrorOccur;
    }

    public void setIsErrorOccur(boolean isErrorOccur) {
        mReadWriteLock.writeLock().lock();
        mIsErrorOccur = isErrorOccur;
        mReadWriteLock.writeLock().unlock();
    }

    public int getNumberOfItems() {
        mReadWriteLock.readLock().lock();
        int numberOfItems = mListOfItems.size();
        mReadWriteLock.readLock().unlock();

        return numberOfItems;
    }

    public ItemInfo getItemAtIndex(int index) {
        ItemInfo item = null;

        mReadWriteLock.readLock().lock();
        // An index outside 0..size-1 returns null instead of throwing.
        if((index >= 0) && (index < mListOfItems.size())) {
            item = mListOfItems.get(index);
        }
        mReadWriteLock.readLock().unlock();

        return item;
    }

    public String getUidByHref(String href) {
        String uid = null;

        mReadWriteLock.readLock().lock();
        for(ItemInfo item:mListOfItems) {
            // Compares raw hrefs, unlike getItemByHref, which decodes both sides. It stops at the
            // first match, so if that item has no cloud folder info the result is null even when a
            // later item matches.
            if(href.equals(item.href)) {
                // An item without cloud folder info has no uid.
                if(item.cloudFolderInfo != null) {
                    uid = new String(item.cloudFolderInfo.uid);
                }
                break;
            }
        }
        mReadWriteLock.readLock().unlock();

        return uid;
    }

    public int getScrollPosition() {
        int position = 0;
        // Reads mHref without the lock. A missing or negative stored value gives 0.
        Integer historicPosition = mScrollPositionMap.get(mHref);
        if (historicPosition != null && historicPosition >= 0) {
            position = historicPosition;
        }

        return position;
    }

    public void setScrollPosition(int scrollPosition) {
        mScrollPositionMap.put(mHref, scrollPosition);
    }

    public ItemInfo getItemByHref(String itemHref) {
        // Both sides are URL-decoded before comparing, so "a%20b" matches an item whose href is "a
        // b".
        itemHref = StringUtils.decodeString(itemHref);
        mReadWriteLock.readLock().lock();
        // The finally block releases the read lock even when the loop returns early.
        try {
            for(ItemInfo itemInfo:mListOfItems) {
                if(itemHref.equals(StringUtils.decodeString(itemInfo.href))) {
                    return itemInfo;
                }
            }
        } finally {
            mReadWriteLock.readLock().unlock();
        }

        return null;
    }

    public int getPositionByHref(String itemHref) {
        mReadWriteLock.readLock().lock();
        try {
            // Compares exact, undecoded hrefs, and returns -1 when no item matches.
            for(int i = 0;i < mListOfItems.size();i ++) {
                ItemInfo itemInfo = mListOfItems.get(i);
                if(itemInfo.href.equals(itemHref)) {
                    return i;
                }
            }
        } finally {
            mReadWriteLock.readLock().unlock();
        }

        return -1;
    }

    /**
     * Called from the constructor, before any other thread can see the object, and from
     * changeFolder while it holds the write lock.
     */
    private void setParamsToDefaults() {
        mActionsAllowed = new ItemInfo.ActionsAllowed();
        mActionsAllowed.delete = false;
        mActionsAllowed.allowShowDeleted = false;
        mActionsAllowed.copy = false;
        mActionsAllowed.move = false;
        mActionsAllowed.createFile = false;
        mActionsAllowed.createFolder = false;
        mActionsAllowed.createPublicLink = false;
        mActionsAllowed.download = false;

        mPermission = FolderInfo.Permission.READ_ONLY;
        mName = "";
        mHref = "";

        mHasMore = false;
        mVersionId = -1;

        mListOfItems = new ArrayList<>();
    }
}
