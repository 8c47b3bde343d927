/*
 * Builds presenters for the offline files screen. A presenter reads the entries from the offline
 * storage, sorts them by name, size or modification date and turns each into a row view model for
 * the view. Row positions coming back from the view index into the list from the last load, so
 * openItem and openItemInfo act only on what loadOfflineFiles last produced. Storage changes
 * arrive as onOfflineFilesChanged, which asks the view to refresh. The view is held weakly, and
 * each action that needs it does nothing once it is gone.
 */
package com.melterio.offline;

import android.content.Context;

import com.melterio.basic.FolderInfo;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.preview.PreviewFlows;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage.OfflineItemInfo;
import com.kp.vbox.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Builds the presenter of the offline files screen.
 */
public class OfflineAccessActionsListenerFactory {

    private final Context mContext;

    public OfflineAccessActionsListenerFactory(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new presenter, which registers itself with the offline storage during
     * construction.
     */
    public AvailableOfflineContract.UserActionsListener createNewInstance(WeakReference<? extends AvailableOfflineContract.View> viewWeakReference, Mapper mapper) {
        return new OfflineAccessPresenter(mContext, viewWeakReference, mapper);
    }

    /**
     * Lists the offline entries, sorted, and loads them into the shared ItemsBrowser as well, so
     * screens that read it by position (item sheet, details) find the same item as the row.
     */
    private static class OfflineAccessPresenter implements AvailableOfflineContract.UserActionsListener,
            SharedPreferencesOfflineAccessStorage.OfflineFilesListener {
        /**
         * Sort ids read by the comparator; any other id sorts by last-modified date.
         */
        private static final int SORT_BY_NAME = 0;
        private static final int SORT_BY_SIZE = 1;

        private final Context mContext;
        private final WeakReference<? extends AvailableOfflineContract.View> mViewWeakReference;
        private final Mapper mMapper;
        private final SharedPreferencesOfflineAccessStorage mOfflineStorage;
        /**
         * The last loaded list in display order; view positions index into it. It stays empty
         * until loadOfflineFiles runs with a view present.
         */
        private List<OfflineItemInfo> mOfflineItems = new ArrayList<>();
        private int mSortMethod = SORT_BY_NAME;
        private boolean mIsAscending = true;

        OfflineAccessPresenter(Context context, WeakReference<? extends AvailableOfflineContract.View> viewWeakReference, Mapper mapper) {
            mContext = context;
            mViewWeakReference = viewWeakReference;
            mMapper = mapper;
            // The mapper must already hold the storage, since the registration just below calls
            // it.
            mOfflineStorage = mapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
            // The screen registers again only after a pause, so the first registration is here.
            registerOfflineListener();
        }

        /**
         * Only asks the view to refresh; mOfflineItems changes only in loadOfflineFiles.
         */
        @Override
        public void onOfflineFilesChanged() {
            AvailableOfflineContract.View view = mViewWeakReference.get();
            if (view != null) {
                view.refreshList();
            }
        }

        @Override
        public void openItem(int position) {
            AvailableOfflineContract.View view = mViewWeakReference.get();
            // Positions outside the last loaded list are ignored, such as RecyclerView.NO_POSITION
            // (-1) from a row that is no longer bound.
            if (view == null || position < 0 || position >= mOfflineItems.size()) {
                return;
            }
            String href = mOfflineItems.get(position).itemInfo.href;
            // A file without a local copy yet (downloading or failed) has nothing to open.
            if (!fileReady(href)) {
                return;
            }
            // Types the preview can show open in the app; everything else goes to the view's
            // openInFile.
            if (new PreviewFlows(mMapper).canPreviewFileType(href)) {
                view.previewFile(href);
            } else {
                view.openInFile(href);
            }
        }

        @Override
        public void openItemInfo(int itemPosition) {
            AvailableOfflineContract.View view = mViewWeakReference.get();
            // The position is passed along with the item and matches the ItemsBrowser order set in
            // loadOfflineFiles.
            if (view != null && itemPosition >= 0 && itemPosition < mOfflineItems.size()) {
                view.openItemInfo(mOfflineItems.get(itemPosition).itemInfo, itemPosition);
            }
        }

        @Override
        public void refreshOfflineList() {
            loadOfflineFiles();
        }

        /**
         * The new order takes effect through a reload, which also rebuilds the ItemsBrowser
         * folder, so positions there stay in step with the rows.
         */
        @Override
        public void sortFilesList(int sortId, boolean isAscending) {
            mSortMethod = sortId;
            mIsAscending = isAscending;
            loadOfflineFiles();
        }

        @Override
        public void unregisterOfflineListener() {
            mOfflineStorage.unregisterListener(this);
        }

        @Override
        public void registerOfflineListener() {
            mOfflineStorage.registerListener(this);
        }

        @Override
        public void sortRequest() {
            // Hands the dialog the sort id and direction currently in use.
            AvailableOfflineContract.View view = mViewWeakReference.get();
            if (view != null) {
                view.showSortDialog(mSortMethod, mIsAscending);
            }
        }

        /**
         * True when a local copy exists: downloaded at least once, even if an update runs or failed.
         */
        @Override
        public boolean fileReady(String href) {
            OfflineItemInfo offlineItemInfo = mOfflineStorage.getOfflineItemInfoForHref(href);
            // An href the storage no longer has, or any status not listed here, counts as not
            // ready.
            return offlineItemInfo != null &&
                    (offlineItemInfo.status == OfflineItemInfo.Status.UPDATED ||
                     offlineItemInfo.status == OfflineItemInfo.Status.UPDATING ||
                     offlineItemInfo.status == OfflineItemInfo.Status.FAILED_UPDATE);
        }

        @Override
        public void loadOfflineFiles() {
            // Without a view nothing is loaded, so mOfflineItems and the ItemsBrowser keep their
            // old contents.
            AvailableOfflineContract.View view = mViewWeakReference.get();
            if (view == null) {
                return;
            }
            mOfflineItems = mOfflineStorage.getOfflineItems();
            // Sorted before any row or ItemsBrowser entry is built, so every list made below
            // follows this order.
            Collections.sort(mOfflineItems, getComparator());

            // Used only for the details text; the icon comes from the static getItemIcon.
            FileBrowserIconsPresenter iconsPresenter = new FileBrowserIconsPresenter(mContext, mMapper);
            List<ItemInfo> itemInfos = new ArrayList<>(mOfflineItems.size());
            List<OfflineViewModel> viewModels = new ArrayList<>(mOfflineItems.size());
            for (OfflineItemInfo offlineItemInfo : mOfflineItems) {
                itemInfos.add(offlineItemInfo.itemInfo);
                OfflineViewModel viewModel = new OfflineViewModel();
                viewModel.iconResourceId = FileBrowserIconsPresenter.getItemIcon(mContext, offlineItemInfo.itemInfo);
                // Every row gets the same info button image.
                viewModel.itemInfoResourceId = R.drawable.more;
                viewModel.itemName = offlineItemInfo.itemInfo.name;
                viewModel.itemDetails = iconsPresenter.getFileDetails(offlineItemInfo);
                viewModels.add(viewModel);
            }

            // A folder with an empty href and the localized offline files title, holding the items
            // in row order.
            FolderInfo folderInfo = new FolderInfo();
            folderInfo.items = itemInfos;
            folderInfo.name = mContext.getString(R.string.offline_files);
            folderInfo.href = "";
            ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
            itemsBrowser.changeFolder(folderInfo);

            // Rows reach the view only after the ItemsBrowser has been switched, so a tap on a new
            // row already finds its item there.
            view.updateOfflineList(viewModels);
        }

        /**
         * The fields are read on each compare, so the comparator follows the sort settings as they
         * are when sorting runs.
         */
        private Comparator<OfflineItemInfo> getComparator() {
            return new Comparator<OfflineItemInfo>() {
                @Override
                public int compare(OfflineItemInfo first, OfflineItemInfo second) {
                    int result;
                    if (SORT_BY_NAME == mSortMethod) {
                        // Name order ignores case: ascending, "apple" comes before "Banana".
                        result = first.itemInfo.name.compareToIgnoreCase(second.itemInfo.name);
                    } else if (SORT_BY_SIZE == mSortMethod) {
                        // A null size counts as 0, so files without a size sort first when
                        // ascending.
                        result = compareLongs(valueOf(first.itemInfo.size), valueOf(second.itemInfo.size));
                    } else {
                        // Any other id, for example 2, sorts by modification time; a null date
                        // counts as 0, the epoch.
                        result = compareLongs(valueOf(first.itemInfo.lastModified), valueOf(second.itemInfo.lastModified));
                    }
                    // Descending only negates the result, so ties stay 0 in either direction.
                    return mIsAscending ? result : -result;
                }
            };
        }

        // Long.compare needs API 19.
        private static int compareLongs(long first, long second) {
            // Gives -1, 0 or 1; for example compareLongs(3, 7) is -1.
            return (first < second) ? -1 : ((first == second) ? 0 : 1);
        }

        private static long valueOf(Long value) {
            return (value == null) ? 0 : value;
        }

        private static long valueOf(Date date) {
            return (date == null) ? 0 : date.getTime();
        }
    }
}
