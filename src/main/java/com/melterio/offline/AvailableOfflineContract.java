/*
 * Contract between the offline files screen and its presenter: the view only draws rows, shows
 * dialogs and opens files, while the listener keeps the sorted list and turns row positions into
 * files.
 */
package com.melterio.offline;

import com.melterio.basic.ItemInfo;

import java.util.List;

public interface AvailableOfflineContract {

    interface View {
        void updateOfflineList(List<OfflineViewModel> offlineViewModels);

        void previewFile(String href);

        void openInFile(String href);

        void openItemInfo(ItemInfo itemInfo, int position);

        void refreshList();

        /**
         * Receives the presenter's current sort id and direction.
         */
        void showSortDialog(int sortMethod, boolean isAscending);
    }

    interface UserActionsListener {
        void openItem(int position);

        void openItemInfo(int itemPosition);

        void refreshOfflineList();

        void sortFilesList(int sortId, boolean isAscending);

        void unregisterOfflineListener();

        void registerOfflineListener();

        void sortRequest();

        /**
         * Takes an item href, not a row position.
         */
        boolean fileReady(String href);

        void loadOfflineFiles();
    }
}
