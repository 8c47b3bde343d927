/*
 * Lets the user pick a destination folder in a file browser and returns it to the caller as an
 * activity result. Callers build the launching Intent with one of the two static builders.
 * onCreate copies those extras into fields, builds a FolderBrowserIconsPresenter with the
 * forbidden hrefs, wires the views and attaches a FileBrowserFragment at the start href. The
 * ActivityActionsHandler overrides react to folder changes: onOpenFolder decides which controls
 * are enabled and updateTitle shows the folder name. The choose button returns RESULT_OK with the
 * presenter's current folder href and the echoed item extras, while cancel returns
 * RESULT_CANCELED.
 */
package com.melterio.fileBrowser.folderBrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.AndroidMapperReplacer;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.FileBrowserFragment;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.createNew.CreateNewContract;
import com.melterio.initializer.MainAppInitializer;
import com.kp.vbox.R;

public class FolderBrowserActivity extends MelterioActivity implements FileBrowserFragment.ActivityActionsHandler {

    /**
     * Launch extra keys. They are private, so callers must supply values through buildIntent or
     * buildIntentForExternalUpload.
     */
    private static final String OPERATION = "operation";
    private static final String SELECT_FOLDER_TEXT = "selectFolderText";
    private static final String NUMBER_OF_ITEMS = "numberOfItems";
    private static final String SHARED_TRANSITION_NAME = "sharedTransitionName";
    private static final String START_HREF = "startHref";
    private static final String FORBIDDEN_PARENT_FOLDER = "forbiddenParentFolder";
    private static final String FORBIDDEN_CHILD_FOLDER = "forbiddenChildFolder";
    private static final String IS_FOLDER = "isFOlder";

    /**
     * Public keys for reading the result Intent. The three RESULT_PARAM keys are also launch
     * extras, so the item info passed in comes back unchanged on success.
     */
    public static final String RESULT_PARAM_ITEM_HREF = "resultParamItemHref";
    public static final String RESULT_PARAM_ITEM_NAME = "resultParamItemName";
    public static final String RESULT_PARAM_CMD_TYPE = "resultParamCmdType";
    public static final String RESULT_FOLDER_HREF = "folderHref";

    private Button mChooseFolderButton;
    private FolderBrowserIconsPresenter mFolderBrowserIconsPresenter;

    private String mOperation;
    private boolean mIsFolder;
    private int mNumberOfItems;
    private String mSelectFolderText;
    private int mResultParamCmdType;
    private String mResultParamItemHref;
    private String mResultParamItemName;
    private String mForbiddenChildHref;
    private String mForbiddenParentHref;
    private String mSharedTransitionName;
    private String mStartHref;
    private TextView mCurrentFolderTextView;
    private ImageView mNewFolderImage;
    private FileBrowserFragment mFileBrowserFragment;
    private Mapper mMapper;


    /**
     * Sets no forbidden folders and no result params. getParamsFromIntent therefore defaults both
     * forbidden hrefs to "", isFolder to false and the cmd type to 0, while numberOfItems and
     * selectFolderText drive the description and the button label.
     */
    public static Intent buildIntentForExternalUpload(Context currentContext, String operation, String selectFolderText, int numberOfItems, String sharedTransitionName, String startHref) {
        Intent intent = new Intent(currentContext, FolderBrowserActivity.class);
        intent.putExtra(OPERATION, operation);
        intent.putExtra(SELECT_FOLDER_TEXT, selectFolderText);
        intent.putExtra(NUMBER_OF_ITEMS, numberOfItems);
        intent.putExtra(SHARED_TRANSITION_NAME, sharedTransitionName);
        intent.putExtra(START_HREF, startHref);

        return intent;
    }

    /**
     * Leaves out SELECT_FOLDER_TEXT and NUMBER_OF_ITEMS, so the button label falls back to the
     * operation and the count defaults to 1. Result params are written only when an ItemInfo is
     * given; otherwise the result carries null href and name and cmd type 0.
     */
    public static Intent buildIntent(Context currentContext, String operation, String sharedTransitionName,
                                     String startHref, boolean isFolder, String forbiddenParentHref,
                                     String forbiddenChildHref, ItemInfo resultParamsItemInfo, int resultParamsCmdType) {
        Intent intent = new Intent(currentContext, FolderBrowserActivity.class);
        intent.putExtra(OPERATION, operation);
        intent.putExtra(SHARED_TRANSITION_NAME, sharedTransitionName);
        intent.putExtra(FORBIDDEN_PARENT_FOLDER, forbiddenParentHref);
        intent.putExtra(FORBIDDEN_CHILD_FOLDER, forbiddenChildHref);
        intent.putExtra(IS_FOLDER, isFolder);
        intent.putExtra(START_HREF, startHref);
        if (null != resultParamsItemInfo) {
            intent.putExtra(RESULT_PARAM_ITEM_HREF, resultParamsItemInfo.href);
            intent.putExtra(RESULT_PARAM_ITEM_NAME, resultParamsItemInfo.name);
            intent.putExtra(RESULT_PARAM_CMD_TYPE, resultParamsCmdType);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_browser_activity);

        // Must run first, because the presenter and every init method below read the fields it
        // fills.
        getParamsFromIntent();

        // Created before the fragment is started, because getFileBrowserPresenter hands out this
        // field.
        mFolderBrowserIconsPresenter = new FolderBrowserIconsPresenter(this, getMapper(), mForbiddenParentHref, mForbiddenChildHref);
        initNewFolderImage();
        initCancelButton();
        initCurrentFolderText();
        initActionDescriptionText();
        initChooseFolderButton();
        initToolbar();

        startFileBrowserFragment(mStartHref);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume the press. The activity closes normally
        // only when the fragment reports it unhandled.
        boolean isHandled = mFileBrowserFragment.handleBackButtonClick();
        if (!isHandled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void initializeBackend() {
        MainAppInitializer initializer = new MainAppInitializer();
        initializer.afterPinCodeResolvedInit(this, getMapper());
    }

    @Override
    public Mapper getMapper() {
        // Wraps the superclass mapper once and caches it. The presenter built in onCreate and
        // initializeBackend then use the same replacement instance.
        if (null == mMapper) {
            AndroidMapperReplacer mapperReplace = new AndroidMapperReplacer(this);
            mMapper = mapperReplace.getReplaceMapper(super.getMapper());
        }
        return mMapper;
    }

    @Override
    public void toggleToolbarIcon(boolean shouldToggleIconToHamburger) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The back arrow is shown exactly when the icon is not meant to become a hamburger.
            // Nothing happens while no action bar is set.
            setActionBarBackButton(this, !shouldToggleIconToHamburger);
        }
    }

    @Override
    public void updateTitle(String title) {
        mCurrentFolderTextView.setText(StringUtils.naiveEllipsize(title, 20, 10));
    }

    @Override
    public void onOpenFolder(String requestHref) {

        // The presenter judges the folder held by its ItemsBrowser, not requestHref.
        if (mFolderBrowserIconsPresenter.shouldAllowCreateFolder()) {
            enableView(mNewFolderImage);
        } else {
            disableView(mNewFolderImage);
        }

        // Folders need create-folder permission and files need create-file permission, and in both
        // cases the folder must not be forbidden. Example: with forbidden child "a/b", opening
        // "a/b/c" disables the button.
        if (mIsFolder) {
            if (mFolderBrowserIconsPresenter.shouldAllowCreateFolder() && !mFolderBrowserIconsPresenter.isForbiddenPath()) {
                enableView(mChooseFolderButton);
            } else {
                disableView(mChooseFolderButton);
            }
        } else {
            if (mFolderBrowserIconsPresenter.shouldAllowCreateFile() && !mFolderBrowserIconsPresenter.isForbiddenPath()) {
                enableView(mChooseFolderButton);
            } else {
                disableView(mChooseFolderButton);
            }
        }
    }

    @Override
    public FileBrowserIconsPresenter getFileBrowserPresenter() {
        return mFolderBrowserIconsPresenter;
    }

    private void startFileBrowserFragment(String startHref) {
        String fragmentTag = FileBrowserFragment.class.getName();
        // Looks up the tag first, so a fragment the manager has restored is reused rather than
        // replaced by a second instance.
        mFileBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (null == mFileBrowserFragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mFileBrowserFragment = FileBrowserFragment.newInstance(startHref, null);
            fragmentTransaction.replace(R.id.fileBrowserFragment, mFileBrowserFragment, fragmentTag);
            fragmentTransaction.commit();
        }
    }

    private void closeActivityWithSceneTransitionAnimation() {
        // On API 21+ finishAfterTransition runs the return transition for the shared element named
        // in initCurrentFolderText. Older versions simply finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    private void enableView(View view) {
        view.setEnabled(true);
        // Animates from the view's current alpha, so repeated enables cause no flicker.
        view.animate().alpha(1.0f).start();
    }

    private void disableView(View view) {
        view.setEnabled(false);
        // A disabled view stays visible at 20% opacity instead of being hidden.
        view.animate().alpha(0.2f).start();
    }

    private void getParamsFromIntent() {
        Intent intent = getIntent();
        mOperation = intent.getStringExtra(OPERATION);
        mSelectFolderText = intent.getStringExtra(SELECT_FOLDER_TEXT);
        // Without an explicit label, the button shows the operation string itself.
        if (null == mSelectFolderText) {
            mSelectFolderText = mOperation;
        }
        // The default of 1 picks the singular file string in initActionDescriptionText.
        mNumberOfItems = intent.getIntExtra(NUMBER_OF_ITEMS, 1);
        mSharedTransitionName = intent.getStringExtra(SHARED_TRANSITION_NAME);
        mStartHref = intent.getStringExtra(START_HREF);
        mForbiddenParentHref = intent.getStringExtra(FORBIDDEN_PARENT_FOLDER);
        // An empty string means no restriction, because the presenter tests the length. A null
        // would throw there.
        if (null == mForbiddenParentHref) {
            mForbiddenParentHref = "";
        }
        mForbiddenChildHref = intent.getStringExtra(FORBIDDEN_CHILD_FOLDER);
        if (null == mForbiddenChildHref) {
            mForbiddenChildHref = "";
        }
        mIsFolder = intent.getBooleanExtra(IS_FOLDER, false);
        mResultParamItemHref = intent.getStringExtra(RESULT_PARAM_ITEM_HREF);
        mResultParamItemName = intent.getStringExtra(RESULT_PARAM_ITEM_NAME);
        mResultParamCmdType = intent.getIntExtra(RESULT_PARAM_CMD_TYPE, 0);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.folderBrowserToolbar);
        toolbar.setNavigationContentDescription("up");
        setSupportActionBar(toolbar);
        // The up arrow only asks the fragment to go up. Unlike onBackPressed, it never closes the
        // activity when the fragment leaves the event unhandled.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileBrowserFragment.handleBackButtonClick();
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void initChooseFolderButton() {
        mChooseFolderButton = (Button) findViewById(R.id.folderBrowserChooseFolder);
        mChooseFolderButton.setText(mSelectFolderText.toUpperCase());
        mChooseFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent toReturnIntent = new Intent();
                // Reads the folder open at click time, which may differ from the start href.
                String folderHref = mFolderBrowserIconsPresenter.getCurrentFolderHref();
                toReturnIntent.putExtra(RESULT_FOLDER_HREF, folderHref);
                toReturnIntent.putExtra(RESULT_PARAM_ITEM_HREF, mResultParamItemHref);
                toReturnIntent.putExtra(RESULT_PARAM_ITEM_NAME, mResultParamItemName);
                toReturnIntent.putExtra(RESULT_PARAM_CMD_TYPE, mResultParamCmdType);
                setResult(Activity.RESULT_OK, toReturnIntent);
                closeActivityWithSceneTransitionAnimation();
            }
        });
    }

    private void initActionDescriptionText() {
        TextView actionDescriptionTextView = (TextView) findViewById(R.id.folderBrowserActionDescription);
        String actionDescriptionText;
        // Folders always use the singular folder string whatever the count, while files are
        // singular only for exactly 1. Example: operation "Move" with 3 files gives "Move 3 "
        // followed by folderBrowserFilesTo.
        if (mIsFolder) {
            actionDescriptionText = mOperation + " " + mNumberOfItems + " " + getString(R.string.folderBrowserFolderTo);
        } else {
            String fileTypeText;
            if (1 == mNumberOfItems) {
                fileTypeText = getString(R.string.folderBrowserFileTo);
            } else {
                fileTypeText = getString(R.string.folderBrowserFilesTo);
            }
            actionDescriptionText = mOperation + " " + mNumberOfItems + " " + fileTypeText;
        }

        actionDescriptionTextView.setText(actionDescriptionText);
    }

    private void initCurrentFolderText() {
        mCurrentFolderTextView = (TextView) findViewById(R.id.folderBrowserFolderName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transition names exist only from API 21. Giving this label the caller's shared
            // transition name lets it take part in the shared element animation.
            mCurrentFolderTextView.setTransitionName(mSharedTransitionName);
        }
    }

    private void initCancelButton() {
        Button cancelButton = (Button) findViewById(R.id.folderBrowserCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends no data Intent, so the caller receives only RESULT_CANCELED.
                setResult(Activity.RESULT_CANCELED);
                closeActivityWithSceneTransitionAnimation();
            }
        });
    }

    private void initNewFolderImage() {
        mNewFolderImage = (ImageView) findViewById(R.id.folderBrowserNewFolder);
        mNewFolderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileBrowserFragment.showNewFolderNameDialog(CreateNewContract.ErrorType.OK, null);
            }
        });
    }
}
