/*
 * Supplies the icon, name, size and progress text shown by the progress dialog, looking each file
 * up by href in the ItemsBrowser taken from the Mapper. Size and byte texts are formatted by
 * FileBrowserIconsPresenter.
 */
package com.melterio.openIn;

import android.content.Context;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.kp.vbox.R;

public class OpenInPresenter {
    private final ItemsBrowser mItemsBrowser;
    private final Context mContext;

    public OpenInPresenter(Context context, Mapper mapper) {
        this.mContext = context;
        this.mItemsBrowser = mapper.getValueForKey(ItemsBrowser.class);

    }

    public int getIcon(String fileHref) {
        ItemInfo itemInfo = mItemsBrowser.getItemByHref(fileHref);

        return FileBrowserIconsPresenter.getItemIcon(mContext, itemInfo);
    }

    public String getName(String fileHref) {
        ItemInfo itemInfo = mItemsBrowser.getItemByHref(fileHref);

        return itemInfo.name;
    }

    public long getSize(String fileHref) {
        ItemInfo itemInfo = mItemsBrowser.getItemByHref(fileHref);

        return itemInfo.size;
    }

    public String getDetail(long progress, long totalSize) {
        String downloaded = mContext.getString(R.string.downloaded);
        String progressString = FileBrowserIconsPresenter.bytesToTextByNormalizer(progress, totalSize);

        String of = mContext.getString(R.string.of);
        String totalSizeString = FileBrowserIconsPresenter.bytesToTextUnits(totalSize);
        // With 250 of 1000 bytes, 250 * 100f / 1000 = 25. A total of 0 gives NaN for progress 0,
        // which casts to 0, or Infinity otherwise, which casts to Integer.MAX_VALUE.
        int percentage = (int) (progress * 100f / totalSize);

        // Gives "<downloaded> <progress> <of> <total> (25%)", with both byte counts rendered as
        // unit text.
        return downloaded + " " + progressString + " " + of + " " + totalSizeString + " (" + percentage + "%)";
    }
}
