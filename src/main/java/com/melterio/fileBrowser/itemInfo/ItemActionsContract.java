/*
 * Declares the two callback sets of the item-actions menu. ViewHandler covers the screens to show.
 * ItemActionsListener receives the menu's clicks: DefaultItemActionsListener implements it and
 * ItemActionsDialog calls it.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;

import com.melterio.basic.ItemInfo;

abstract public interface ItemActionsContract {

    interface ViewHandler {
        void showItemDetailsScreen(int position);

        void showOpenInDialog(String href);

        void showPublicLinkActivity(ItemInfo item);
    }

    public interface ItemActionsListener {
        void itemInfoClick(int position);

        void itemOpenInClick(String href);

        void itemNewLinkClick(ItemInfo itemInfo);

        /**
         * state is the switch's new value, and context is used for any download it starts.
         */
        void itemOfflineSwitchChange(ItemInfo itemInfo, boolean state, Context context);

        void updateOfflineFile(ItemInfo itemInfo, Context context);
    }
}
