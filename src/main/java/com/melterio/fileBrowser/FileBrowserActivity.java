/*
 * The fragment drives this activity through the ActivityActionsHandler callbacks. onOpenFolder
 * records the current href, toggleToolbarIcon records whether the root is shown, and updateTitle
 * sets the title. In the other direction, the activity forwards back presses, the new button, sort
 * choices and permission answers to the fragment. Search, sort and new are shown or hidden again
 * whenever the folder changes, the menu is built, or the base class calls disableActionBarItems.
 */
package com.melterio.fileBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.kp.vbox.R;
import com.melterio.core.MelterioActivity;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.melterio.search.SearchActivity;
import com.melterio.settings.SettingsActivity;
import com.melterio.sort.SortDialogFragment;

/**
 * The main screen: hosts FileBrowserFragment from the folder in the "startHref" extra (the root
 * when missing), with search, sort, the "new" button and, at the root, a small navigation menu.
 */
public class FileBrowserActivity extends MelterioActivity implements FileBrowserFragment.ActivityActionsHandler {

    /**
     * Intent extra naming the folder to open first; its value goes straight to
     * FileBrowserFragment.newInstance.
     */
    private static final String START_HREF = "startHref";

    private FileBrowserFragment mFileBrowserFragment;
    private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
    private Toolbar mToolbar;
    private View mNewButton;
    private Menu mMenu;
    /**
     * Starts as true, so the home button opens the navigation popup until the fragment reports a
     * subfolder.
     */
    private boolean mIsInRootFolder = true;
    private String mCurrentHref = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity);
        mToolbar = (Toolbar) findViewById(R.id.fileBrowserToolbar);
        setSupportActionBar(mToolbar);
        // The back arrow starts hidden; toggleToolbarIcon shows it once the fragment leaves the
        // root.
        setActionBarBackButton(this, false);

        mFileBrowserIconsPresenter = new FileBrowserIconsPresenter(this, getMapper());
        mNewButton = findViewById(R.id.fileBrowserNew);
        mNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFileBrowserFragment.newActionCalled();
            }
        });

        // The fragment is looked up by tag first, so the one restored after the activity is
        // recreated is reused and a second copy is not added on top.
        String fragmentTag = FileBrowserFragment.class.getName();
        mFileBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (null == mFileBrowserFragment) {
            // getStringExtra gives null when the extra is absent, and that null is passed on as
            // is.
            mFileBrowserFragment = FileBrowserFragment.newInstance(getIntent().getStringExtra(START_HREF), null);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fileBrowserFragment, mFileBrowserFragment, fragmentTag);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is kept so that later visibility updates can reach its items.
        mMenu = menu;
        updateActionBarItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // At the root the home button opens the navigation popup; in a subfolder it acts like
            // back, and the fragment goes up a level.
            if (mIsInRootFolder) {
                showNavigation();
            } else {
                mFileBrowserFragment.handleBackButtonClick();
            }
            return true;
        } else if (id == R.id.action_search) {
            // Search starts from mCurrentHref, which stays empty until the fragment calls
            // onOpenFolder.
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra(SearchActivity.HREF, mCurrentHref);
            startActivityForResult(intent, FileBrowserFragment.SEARCH_REQUEST_CODE);
            return true;
        } else if (id == R.id.action_sort) {
            UserParamsStorage userParamsStorage = getMapper().getValueForKey(UserParamsStorage.class);
            SortDialogFragment sortDialog = SortDialogFragment.newInstance(userParamsStorage.getSortMethod(),
                    userParamsStorage.getIsSortOrderAscending());
            // The fragment listens for the chosen sort. The dialog is shown with the platform
            // fragment manager, not the support one.
            sortDialog.setUserActionListener(mFileBrowserFragment, getMapper());
            sortDialog.show(getFragmentManager(), SortDialogFragment.class.getName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When the fragment answers false, the activity's default back handling runs.
        if (!mFileBrowserFragment.handleBackButtonClick()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission is asked for on this activity; the fragment handles the answer.
        mFileBrowserFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void disableActionBarItems(boolean disable) {
        // The disable flag is ignored; visibility is worked out again from the current network
        // state.
        updateActionBarItems();
    }

    /** Search, sort and "new" need the server; search is not offered directly under the backups. */
    private void updateActionBarItems() {
        // Example: offline, search, sort and new are all hidden. Online, search also needs the
        // presenter to allow it for mCurrentHref, and new needs the presenter to allow folder
        // creation.
        boolean online = isNetworkAvailable();
        // mMenu is null until onCreateOptionsMenu runs, so a folder change before that updates
        // only the new button.
        if (mMenu != null) {
            mMenu.findItem(R.id.action_search).setVisible(online && mFileBrowserIconsPresenter.shouldShowSearchAction(mCurrentHref));
            mMenu.findItem(R.id.action_sort).setVisible(online);
        }
        if (mNewButton != null) {
            mNewButton.setVisibility(online && mFileBrowserIconsPresenter.shouldAllowCreateFolder() ? View.VISIBLE : View.GONE);
        }
    }

    private void showNavigation() {
        PopupMenu navigation = new PopupMenu(this, mToolbar);
        // Ids 0 and 1 also set the order; the click listener opens settings for any id other than
        // 0.
        navigation.getMenu().add(0, 0, 0, R.string.offline_files);
        navigation.getMenu().add(0, 1, 1, R.string.navigationSettings);
        navigation.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    startActivity(new Intent(FileBrowserActivity.this, AvailableOfflineActivity.class));
                } else {
                    startActivity(new Intent(FileBrowserActivity.this, SettingsActivity.class));
                }
                return true;
            }
        });
        navigation.show();
    }

    @Override
    public FileBrowserIconsPresenter getFileBrowserPresenter() {
        return mFileBrowserIconsPresenter;
    }

    @Override
    public void toggleToolbarIcon(boolean isToolbarInRootFolder) {
        mIsInRootFolder = isToolbarInRootFolder;
        setActionBarBackButton(this, !isToolbarInRootFolder);
    }

    @Override
    public void updateTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onOpenFolder(String folderHref) {
        // Every folder change recomputes the actions, because whether search is shown depends on
        // the href.
        mCurrentHref = folderHref;
        updateActionBarItems();
    }
}
