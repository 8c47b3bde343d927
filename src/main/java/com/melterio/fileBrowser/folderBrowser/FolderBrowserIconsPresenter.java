/*
 * Adapts the generic file browser presenter to choosing a destination folder. It disables rows
 * that are not folders, hides info buttons and treats the empty href as the root. The current
 * folder and its allowed actions come from the mapper's ItemsBrowser and are checked against two
 * optional forbidden hrefs, where an empty string turns a check off.
 */
package com.melterio.fileBrowser.folderBrowser;

import android.content.Context;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;

public class FolderBrowserIconsPresenter extends FileBrowserIconsPresenter {

    private final ItemsBrowser mItemsBrowser;
    private String mForbiddenChildHref;
    private String mForbiddenParentHref;

    public FolderBrowserIconsPresenter(Context context, Mapper theMapper, String forbiddenParentHref,
                                       String forbiddenChildHref) {
        super(context, theMapper);
        // Fetched once. Each check reads the href from this object at call time, so results follow
        // whichever folder it currently holds.
        mItemsBrowser = theMapper.getValueForKey(ItemsBrowser.class);
        mForbiddenParentHref = forbiddenParentHref;
        mForbiddenChildHref = forbiddenChildHref;
    }

    @Override
    public boolean shouldShowInfoButton(int pos) {
        return false;
    }

    @Override
    public boolean shouldDisableRow(int pos) {
        ItemInfo itemAtIndex = mItemsBrowser.getItemAtIndex(pos);
        return !itemAtIndex.isFolder;
    }

    @Override
    public boolean isRootFolder(String requestHref) {
        return requestHref.equals("");
    }

    @Override
    public boolean shouldAllowCreateFolder() {
        String parentHref = mItemsBrowser.getHref();
        // Blocks creation inside the forbidden child and all its descendants. Example: child
        // "docs/a" blocks "docs/a" and "docs/a/x" but not "docs/ab", because the prefix test
        // appends "/".
        return (mItemsBrowser.getActionsAllowed().createFolder &&
                (mForbiddenChildHref.length() <= 0 || (!parentHref.equals(mForbiddenChildHref) &&
                        !parentHref.startsWith(mForbiddenChildHref + "/"))));

    }

    public boolean isForbiddenPath() {
        String parentHref = mItemsBrowser.getHref();
        boolean isForbiddenParent;
        boolean isForbiddenChild;
        // The parent is forbidden only on an exact match, while the child rule covers its whole
        // subtree.
        isForbiddenParent = (mForbiddenParentHref.length() > 0 && parentHref.equals(mForbiddenParentHref));
        isForbiddenChild = (mForbiddenChildHref.length() > 0 && (parentHref.equals(mForbiddenChildHref) ||
                parentHref.startsWith(mForbiddenChildHref + "/")));

        return isForbiddenChild || isForbiddenParent;
    }
}
