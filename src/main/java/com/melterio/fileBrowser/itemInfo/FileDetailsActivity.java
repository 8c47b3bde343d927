/*
 * Shows a details screen for one file or folder: icon, name, last action with its user, date and
 * initials, the parent folder's name and, for files only, the size. The item comes from the
 * Mapper's ItemsBrowser at the index put in by buildIntent. A serialized item in the intent under
 * "extra_offline_item" overrides it. If neither yields an item, the activity finishes without
 * building any views. Otherwise the parent href is derived first, because the parent-folder label
 * reads it, and only then are the toolbar and views set up.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.FileBrowserPresenter;
import com.kp.vbox.R;

import java.text.SimpleDateFormat;

public class FileDetailsActivity extends MelterioActivity {

    /**
     * Extra key shared by buildIntent and onCreate, so both sides always agree.
     */
    public static final String ITEM_INDEX = "itemIndex";
    private ItemInfo mItemInfo;
    private Toolbar mToolbar;
    private Mapper mMapper;
    private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
    private String mParentHref;

    public static Intent buildIntent(Context context, int itemIndex) {
        Intent intent = new Intent(context, FileDetailsActivity.class);
        intent.putExtra(ITEM_INDEX, itemIndex);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_details_activity);
        Intent callerIntent = getIntent();
        // Defaults to -1 when the extra is missing, as in an intent that only carries an offline
        // item.
        int itemPosition = callerIntent.getIntExtra( ITEM_INDEX, -1 );
        mMapper = getMapper();
        ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
        mFileBrowserIconsPresenter = new FileBrowserIconsPresenter(this, mMapper);
        // The browser lookup runs first, and the offline item, when present, replaces its result.
        mItemInfo = itemsBrowser.getItemAtIndex(itemPosition);
        ItemInfo offlineItem = (ItemInfo) callerIntent.getSerializableExtra("extra_offline_item");
        if (offlineItem != null) {
            mItemInfo = offlineItem;
        }
        // With no item there is nothing to show, so the screen closes before any view or toolbar
        // code reads mItemInfo.
        if (mItemInfo == null) {
            finish();
        } else {
            mParentHref = StringUtils.getParentFolder(mItemInfo.href);
            initToolbar();
            initViews();
        }
    }

    /**
     * Maps lastActionType "Modify" or "Create" to its label. Any other value, including null,
     * gives an empty string, because the literal is the receiver of equals. initViews takes that
     * empty string as "no last action".
     */
    private String getActionType(ItemInfo itemInfo) {
        String actionType = "";
        if ("Modify".equals(itemInfo.lastActionType))
        {
            actionType = getString(R.string.modifiedBy);
        }
        else if ("Create".equals(itemInfo.lastActionType))
        {
            actionType = getString(R.string.createdBy);
        }
        return actionType;
    }

    private void initViews()
    {
        ((ImageView)findViewById(R.id.headerIcon)).setImageResource(mFileBrowserIconsPresenter.getItemIcon(this, mItemInfo));
        ((TextView)findViewById(R.id.headerName)).setText(mItemInfo.name);

        String actionType = getActionType( mItemInfo );

        // An empty label hides the whole last-action block and its separator, so user, date and
        // initials are read only when the action type is known.
        if (actionType.length() > 0 ) {
            ((TextView) findViewById(R.id.lastAction)).setText(actionType);
            ((TextView) findViewById(R.id.dudeName)).setText(mItemInfo.lastActionUser);
            // Formats lastModified on a 12-hour clock with an AM/PM marker, using the default
            // locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a");
            String actionDate = timeFormat.format(mItemInfo.lastModified);
            ((TextView) findViewById(R.id.actionDate)).setText(actionDate);
            // Yields an empty avatar text when the user name has fewer than two words.
            String initials = dudeNameInitials();
            (( TextView ) findViewById(R.id.dudeAvatar)).setText(initials);
        } else {
            findViewById(R.id.lastActionDetails).setVisibility(View.GONE);
            findViewById(R.id.lastActionSeperator).setVisibility(View.GONE);
        }

        String parentFolder = getParentFolder();
        (( TextView ) findViewById(R.id.parentFolder)).setText(parentFolder);

        // Folders hide both the size label and its value; files show the size converted to text
        // units by the browser presenter.
        if (mItemInfo.isFolder) {
            findViewById(R.id.sizeTitle).setVisibility(View.GONE);
            findViewById(R.id.size).setVisibility(View.GONE);
        } else {
             ((TextView) findViewById(R.id.size)).setText(FileBrowserPresenter.bytesToTextUnits(mItemInfo.size));
        }
    }

    /**
     * Takes the last "/"-separated segment of the parent href, and split drops trailing empty
     * segments. For example, "/a/My%20Docs/" gives "My%20Docs", which is then decoded. An empty
     * last segment shows the root-folder name. If split yields no parts at all, the label stays
     * empty.
     */
    private String getParentFolder() {
        String parentFolder = "";
        String[] hrefParts = mParentHref.split("/");
        if (hrefParts.length > 0) {
            parentFolder = hrefParts[hrefParts.length-1];
            if (parentFolder.length() > 0) {
                parentFolder = StringUtils.decodeString(parentFolder);
            } else {
                parentFolder = getResources().getString(R.string.root_folder_name);
            }
        }
        return parentFolder;
    }

    /**
     * Uppercases the first letter of the first two space-separated words; for example "ann lee
     * smith" gives "AL", and a one-word name gives "".
     */
    private String dudeNameInitials() {
        String[] nameParts = mItemInfo.lastActionUser.split(" ");
        String initials = "";
        if (nameParts.length >= 2) {
            String firstName = nameParts[0];
            String lastName = nameParts[1];
            initials = firstName.substring(0, 1).toUpperCase() + lastName.substring(0, 1).toUpperCase();
        }
        return initials;
    }

    /**
     * The toolbar must be installed as the support action bar before updateTitle, which sets the
     * title through getSupportActionBar.
     */
    private void initToolbar()
    {
        mToolbar = (Toolbar) findViewById(R.id.headerToolbar);
        setSupportActionBar(mToolbar);
        setActionBarBackButton(this, true);
        updateTitle();

        // The toolbar's navigation icon acts as the system back action.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

    }

    /**
     * The title depends only on whether the item is a folder.
     */
    private void updateTitle() {
        if (mItemInfo.isFolder) {
            getSupportActionBar().setTitle(R.string.folderDetailsHeader);
        } else {
            getSupportActionBar().setTitle(R.string.fileDetailsHeader);
        }
    }
}
