/*
 * Shows the list of files kept for offline access and routes every user action to a presenter
 * built from the shared Mapper. Each onResume rebuilds the RecyclerView adapter. The first resume
 * creates the presenter; later resumes re-register the offline listener that onPause removes.
 * Every resume then asks the presenter to load the files. The presenter answers through the
 * contract's View methods: it refreshes the list, opens a preview, "open in", the item action
 * dialog, the sort dialog or the details screen. The adapter reports row and info clicks back
 * through OnItemClick.
 */
package com.melterio.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.itemInfo.FileDetailsActivity;
import com.melterio.fileBrowser.itemInfo.ItemActionsContract;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.fileBrowser.itemInfo.ItemActionsUIFlows;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.preview.PreviewActivity;
import com.melterio.sort.SortContract;
import com.melterio.sort.SortDialogFragment;
import com.melterio.views.BottomDialog;
import com.kp.vbox.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AvailableOfflineActivity extends MelterioActivity implements AvailableOfflineContract.View,
        OfflineFilesAdapter.OnItemClick, ItemActionsContract.ViewHandler {

    /**
     * Intent extra key under which showItemDetailsScreen passes the selected ItemInfo to
     * FileDetailsActivity.
     */
    public static final String EXTRA_OFFLINE_ITEM = "extra_offline_item";
    private RecyclerView mRecyclerView;
    private OfflineFilesAdapter mOfflineAdapter;
    /**
     * Stays null until the first onResume creates it, and is kept across later pause/resume
     * cycles.
     */
    private AvailableOfflineContract.UserActionsListener mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_access_activity);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
    }

    @Override
    protected void onPause() {
        // Balances the registerOfflineListener call that later resumes make, so the presenter does
        // not report changes while the screen is paused.
        mPresenter.unregisterOfflineListener();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        // The inflated main menu includes a search action, which is hidden on this screen.
        menu.findItem(R.id.action_search).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and sort are consumed here and return true. Any other item id falls through to the
        // superclass.
        boolean shouldCallSuperMethod = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_sort:
                mPresenter.sortRequest();
                break;
            default:
                shouldCallSuperMethod = true;
                break;
        }

        if (shouldCallSuperMethod) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Mapper mapper = getMapper();

        // The view lookup, layout manager and adapter are recreated on every resume. The new
        // adapter starts empty until loadOfflineFiles below reports the list.
        mRecyclerView = (RecyclerView) findViewById(R.id.offlineItemsRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mOfflineAdapter = new OfflineFilesAdapter(this, this);

        mRecyclerView.setAdapter(mOfflineAdapter);

        // On the first resume the factory creates the presenter. Later resumes reuse it and only
        // re-register the listener removed in onPause.
        if (mPresenter == null) {
            mPresenter = getOfflineActionsListener(mapper);
        } else {
            mPresenter.registerOfflineListener();
        }

        mPresenter.loadOfflineFiles();

    }

    @NonNull
    private AvailableOfflineContract.UserActionsListener getOfflineActionsListener(Mapper mapper) {
        OfflineAccessActionsListenerFactory factory = new OfflineAccessActionsListenerFactory(getApplicationContext());
        // The presenter gets the activity through a WeakReference, so it does not keep the
        // activity from being garbage collected.
        return factory.createNewInstance(new WeakReference<>(this), mapper);
    }

    @Override
    public void updateOfflineList(List<OfflineViewModel> itemsList) {
        mOfflineAdapter.setOfflineViewModelList(itemsList);
        mOfflineAdapter.notifyDataSetChanged();
        // The empty-state view is hidden when there is at least one item and shown for an empty
        // list. For example, 0 items makes offline_access_no_files VISIBLE.
        if (itemsList.size() > 0) {
            changeVisibleState(R.id.offline_access_no_files, false);
        } else {
            changeVisibleState(R.id.offline_access_no_files, true);
        }
    }

    @Override
    public void previewFile(String href) {
        Intent intentPreview = new Intent(this, PreviewActivity.class);
        // Besides the href, a flag is passed that tells PreviewActivity it was started from this
        // screen.
        intentPreview.putExtra("href", href);
        intentPreview.putExtra("available_offline_activity", true);
        startActivity(intentPreview);
    }


    @Override
    public void openInFile(String href) {
        // Fresh flow, UI handler and download handler objects are created on each call; none are
        // kept by the activity.
        OpenInFlows openInFlows = new OpenInFlows(getMapper());
        OpenInFlowsUIHandler openInUIHandler = new OpenInFlowsUIHandler(this, getMapper());
        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(getApplicationContext());
        openInFlows.openInFile(href, openInUIHandler, backgroundDownloadHandler);
    }

    @Override
    public void onItemClick(int position) {
        mPresenter.openItem(position);
    }

    @Override
    public void onItemInfoClick(int position) {
        mPresenter.openItemInfo(position);
    }

    @Override
    public void openItemInfo(ItemInfo itemInfo, int position) {
        Mapper mapper = getMapper();
        ItemsBrowser browser = mapper.getValueForKey(ItemsBrowser.class);
        ItemActionsContract.ItemActionsListener listener = new ItemActionsUIFlows(getMapper(), this);
        ItemActionsDialog dialog = new ItemActionsDialog();
        // Only the item actions listener and the presenter are supplied; the other three slots are
        // passed null.
        dialog.setItemActionsListener(listener, null, null, null, mPresenter);
        dialog.setItemInfo(browser, itemInfo, position, new FileBrowserIconsPresenter(getApplicationContext(), mapper));
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.file_browser_actions_menu);
        dialog.setArguments(arguments);
        // The dialog is shown under the BottomDialog class name as its fragment tag.
        final String modalDialogFragmentTag = BottomDialog.class.getName();
        dialog.show(getSupportFragmentManager(), modalDialogFragmentTag);
    }

    private void changeVisibleState(int resourceId, boolean visibleState) {
        // GONE rather than INVISIBLE, so a hidden view takes no layout space. If the id is not
        // found in the layout, nothing happens.
        int state = visibleState ? View.VISIBLE : View.GONE;
        View view = findViewById(resourceId);
        if (view != null) {
            view.setVisibility(state);
        }
    }

    @Override
    public void refreshList() {
        mPresenter.loadOfflineFiles();
    }

    @Override
    public void showSortDialog(int sortType, boolean isAscending) {
        SortDialogFragment sortDialogFragment = SortDialogFragment.newInstance(sortType, isAscending);
        // The chosen sort type and direction are passed straight back to the presenter, which
        // re-sorts the list.
        SortContract.UserActionsListener userActionsListener = new SortContract.UserActionsListener() {
            @Override
            public void onSortParams(int sortType, boolean isAscending) {
                mPresenter.sortFilesList(sortType, isAscending);
            }
        };
        sortDialogFragment.setUserActionListener(userActionsListener, getMapper());
        // The framework fragment manager is used here, while openItemInfo uses the support
        // fragment manager.
        sortDialogFragment.show(getFragmentManager(), SortDialogFragment.class.getSimpleName());
    }

    @Override
    public void showItemDetailsScreen(int position) {
        Intent fileDetailsIntent = FileDetailsActivity.buildIntent(this, position);
        Mapper mapper = getMapper();
        ItemsBrowser browser = mapper.getValueForKey(ItemsBrowser.class);
        // The item is looked up by position in the mapper's ItemsBrowser, not in the adapter's own
        // list.
        ItemInfo itemInfo = browser.getItemAtIndex(position);
        fileDetailsIntent.putExtra(EXTRA_OFFLINE_ITEM, itemInfo);
        startActivity(fileDetailsIntent);
    }

    @Override
    public void showOpenInDialog(String href) {
        // The open-in flow starts only when the presenter reports the file ready; otherwise the
        // request is dropped silently.
        if (mPresenter.fileReady(href)) {
            openInFile(href);
        }
    }

    @Override
    public void showPublicLinkActivity(ItemInfo itemInfo) {

    }
}
