/*
 * Presents the current folder of an ItemsBrowser as a RecyclerView list and acts as the view for a
 * set of flow objects. onCreateView reads the fragment arguments, takes the Mapper and
 * ItemsBrowser from the host MelterioActivity and builds the list; onActivityCreated then reuses a
 * FileBrowserUIFlows parked in LeftLuggage, or builds one, and opens the first folder. The flows
 * call back through the UIActions methods to set the title, the empty or offline layouts and the
 * progress indicators. Per-item actions (rename, delete, copy, public link, offline) are wired
 * together in showActionsMenu. Camera, file-picker and folder-chooser results come back through
 * onActivityResult, keyed by the request codes.
 */
package com.melterio.fileBrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.core.LeftLuggage;
import com.melterio.epics.copy.CopyResource;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.fileBrowser.copy.CopyContract;
import com.melterio.fileBrowser.copy.CopyUIFlows;
import com.melterio.fileBrowser.copy.CopyViewFragmentProxy;
import com.melterio.fileBrowser.copy.CopyViewHandler;
import com.melterio.fileBrowser.createNew.CreateNewContract;
import com.melterio.fileBrowser.createNew.CreateNewDialog;
import com.melterio.fileBrowser.createNew.CreateNewUIFlows;
import com.melterio.fileBrowser.delete.DefaultDeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.delete.DeleteUIFlow;
import com.melterio.fileBrowser.delete.DeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteViewHandler;
import com.melterio.fileBrowser.itemInfo.FileDetailsActivity;
import com.melterio.fileBrowser.itemInfo.ItemActionsContract;
import com.melterio.fileBrowser.itemInfo.ItemActionsDialog;
import com.melterio.fileBrowser.itemInfo.ItemActionsUIFlows;
import com.melterio.fileBrowser.publicLink.PublicLinkContract;
import com.melterio.fileBrowser.rename.RenameContract;
import com.melterio.fileBrowser.rename.RenameUIFlow;
import com.melterio.offline.AvailableOfflineActivity;
import com.melterio.offline.AvailableOfflineContract;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.pluginsInterfaces.StoragePermissionHandler;
import com.melterio.preview.PreviewActivity;
import com.melterio.publicLink.NewLinkActivity;
import com.melterio.sort.SortContract;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.melterio.upload.externalUpload.MelterioStoragePermissionHandler;
import com.melterio.views.BottomDialog;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.NewFolderInputDialog;
import com.melterio.views.PassphraseInputDialog;
import com.melterio.views.ProgressDialog;
import com.melterio.views.RenameConsentDialog;
import com.melterio.views.RenameDialog;
import com.kp.vbox.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Implements many small view interfaces so each flow (browsing, create-new, item actions, rename,
 * copy, sort) can report back to this one fragment, which turns each callback into dialogs,
 * toasts, activity launches or list refreshes.
 */
public class FileBrowserFragment extends Fragment implements FileBrowserViewHolder.OnItemActions, FileBrowserUIFlows.UIActions, CreateNewContract.ViewHandler,
        ItemActionsContract.ViewHandler, RenameContract.ViewHandler, CopyViewFragmentProxy, SortContract.UserActionsListener {

    /**
     * Bundle key for mUploadFromCameraTmpUri, so the target URI of a pending camera capture
     * survives the fragment being recreated while the camera app is in front.
     */
    private static final String UPLOAD_FROM_CAMERA_TMP_FILE_PATH = "uploadFromCameraTmpFilePath";
    private static final String LAST_FOLDER_HREF = "lastFolderHref";
    /**
     * The four request codes (folder browser 1, upload 2, search 3, camera 4) all differ, which is
     * what lets onActivityResult tell the results apart.
     */
    private static final int CAMERA_REQUEST_CODE = 4;
    private static int FOLDER_BROWSER_REQUEST_CODE = 1;
    private static int UPLOAD_FILE_REQUEST_CODE = 2;
    public static int SEARCH_REQUEST_CODE = 3;
    /**
     * Argument keys read back in onCreateView (FIRST_HREF) and onActivityCreated (TOP_HREF).
     */
    public static final String FIRST_HREF = "firstHref";
    public static final String TOP_HREF = "topHref";

    /**
     * Set in onAttach only when the host implements the interface; onCreateView and
     * initRecyclerView call it with no null check.
     */
    private ActivityActionsHandler mActivityActionsHandler;
    private FrameLayout mEmptyFolderLayout;
    private FrameLayout mOfflineFolderLayout;
    /**
     * Read from the arguments in onCreateView and used in onActivityCreated, which runs later, to
     * open the first folder.
     */
    private String mFirstHref;
    private ProgressBar mProgressBar;
    private FileBrowserTableAdapter mFileBrowserTableAdapter;
    private RecyclerView mRecyclerView;
    private Mapper mMapper;
    private BottomDialog mCreateMenu;
    private MelterioActivity mMelterioActivity;
    /**
     * Outlives this fragment instance: stored in LeftLuggage by onDestroy and fetched again in
     * onActivityCreated.
     */
    private FileBrowserUIFlows mUIFlows;
    private CreateNewContract.CreateNewActionsListener mCreateNewActionsListener;
    private ItemsBrowser mItemsBrowser;
    private FileBrowserIconsPresenter mFileBrowserIconsPresenter;
    private SwipeRefreshLayout mSwipeContainer;
    private RecyclerView.LayoutManager mRecyclerViewLayoutManager;
    /**
     * Folder to reopen on resume; null until onPause or a saved state records one, so the first
     * onResume does not restart browsing.
     */
    private String mLastFolderHref;
    /**
     * Created in showActionsMenu and reused later by showRenameDialog, showRenameConsent and the
     * undo button in onRenameComplete.
     */
    private RenameContract.RenameActionListener mRenameActionListener;
    private PublicLinkContract.PublicLinkActionListener mPublicLinkActionListener;
    private ProgressDialog mProgressDialog;
    /**
     * Kept apart from mShowProgressBarHandler so that clearing one handler's pending runnables
     * never cancels the other's.
     */
    private Handler mShowActionProgressBarHandler;
    private Handler mShowProgressBarHandler;
    /**
     * String form of the camera output URI; set in showCamera and cleared once onActivityResult
     * has used it.
     */
    private String mUploadFromCameraTmpUri;
    private MelterioStoragePermissionHandler mStoragePermissionHandler;
    /**
     * Set by the copy flow through setOnFolderChooseHandler; when still null at result time,
     * onActivityResult rebuilds one from the result extras.
     */
    private CopyContract.OnFolderChooseHandler mOnFolderChooseHandler;


    /**
     * TOP_HREF is written only when topHref is non-null, so onActivityCreated's null default means
     * no top folder is imposed.
     */
    public static FileBrowserFragment newInstance(String firstHref, String topHref) {

        Bundle arguments = new Bundle();
        arguments.putString(FIRST_HREF, firstHref);
        if (null != topHref) {
            arguments.putString(TOP_HREF, topHref);
        }

        FileBrowserFragment fragment = new FileBrowserFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public int getFolderBrowserRequestCode() {
        return FOLDER_BROWSER_REQUEST_CODE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ActivityActionsHandler leaves the field null.
        if (context instanceof ActivityActionsHandler) {
            mActivityActionsHandler = (ActivityActionsHandler) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MelterioActivity; its mapper, fragment managers and toasts are
        // used throughout.
        mMelterioActivity = (MelterioActivity) getActivity();
        setHasOptionsMenu(true);
        // Both handlers post to the main looper, so their delayed runnables touch views on the UI
        // thread.
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
        mShowProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mMapper was set in onCreateView, which the framework runs before onActivityCreated.
        LeftLuggage leftLuggage = mMapper.getValueForKey(LeftLuggage.class);
        mUIFlows = (FileBrowserUIFlows) leftLuggage.retrieve(mMelterioActivity, FileBrowserUIFlows.class);
        // Null when no earlier instance stored its flows for this activity, such as on first
        // creation.
        if (mUIFlows == null) {
            mUIFlows = new FileBrowserUIFlows(mMapper, this);
        }
        String topHref = getArguments().getString(TOP_HREF, null);
        if (topHref != null) {
            mUIFlows.setTopHref(topHref);
        }
        // Opens mFirstHref, which defaults to "" when the FIRST_HREF argument is missing.
        startFileBrowser(mFirstHref);

        // showCreateMenu and the new-folder dialog hand this listener on, so it has to exist
        // before the user can press "new".
        mCreateNewActionsListener = new CreateNewUIFlows(mMapper, this);
    }

    /**
     * Has no effect until onActivityCreated has created mUIFlows.
     */
    public void setTopHref(String topHref) {
        if (mUIFlows != null) {
            mUIFlows.setTopHref(topHref);
        }
    }

    public void startFileBrowser(String firstHref) {
        if (mUIFlows == null) {
            mUIFlows = new FileBrowserUIFlows(mMapper, this);
        }

        // Flows fetched from LeftLuggage were built with an earlier fragment instance; rebinding
        // here makes them report to this one.
        mUIFlows.setUIActions(this);
        mUIFlows.startFileBrowser(firstHref);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_browser_table, container, false);
        Bundle arguments = getArguments();
        mFirstHref = arguments.getString(FIRST_HREF, "");
        mProgressBar = v.findViewById(R.id.fileBrowserProgressBar);
        mProgressBar.setVisibility(View.GONE);
        mEmptyFolderLayout = v.findViewById(R.id.fileBrowserEmptyFolderLayout);
        mEmptyFolderLayout.setVisibility(View.GONE);
        mOfflineFolderLayout = v.findViewById(R.id.fileBrowserOffline);
        mOfflineFolderLayout.setVisibility(View.GONE);
        String title = getString(R.string.root_folder_name);
        mActivityActionsHandler.updateTitle(title);
        // The Mapper and ItemsBrowser are looked up here, before initRecyclerView and before any
        // flow is created.
        mMapper = mMelterioActivity.getMapper();
        mItemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
        initSwipeRefresh(v);
        initRecyclerView(v);
        // Restores the folder and any pending camera URI; onResume then reopens that folder
        // instead of the first one.
        if (null != savedInstanceState) {
            mLastFolderHref = savedInstanceState.getString(LAST_FOLDER_HREF, "");
            mUploadFromCameraTmpUri = savedInstanceState.getString(UPLOAD_FROM_CAMERA_TMP_FILE_PATH);
        }
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reopens the folder recorded in onPause or in the saved state, so returning to the
        // fragment shows the folder last viewed.
        if (null != mLastFolderHref) {
            startFileBrowser(mLastFolderHref);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the presenter's current folder so onResume and onSaveInstanceState can bring it
        // back.
        mLastFolderHref = mFileBrowserIconsPresenter.getCurrentFolderHref();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to asking the presenter when onPause has not recorded a folder yet.
        if (null == mLastFolderHref) {
            mLastFolderHref = mFileBrowserIconsPresenter.getCurrentFolderHref();
        }
        outState.putString(LAST_FOLDER_HREF, mLastFolderHref);
        if (null != mUploadFromCameraTmpUri) {
            outState.putString(UPLOAD_FROM_CAMERA_TMP_FILE_PATH, mUploadFromCameraTmpUri);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Parks the flows under the activity so the next instance's onActivityCreated can reuse
        // them, with their browsing position, instead of starting over.
        LeftLuggage leftLuggage = mMapper.getValueForKey(LeftLuggage.class);
        leftLuggage.store(mMelterioActivity, mUIFlows);
    }

    /***
     * Implementation of SortContract.UserActionsListener
     */

    @Override
    public void onSortParams(int sortMethod, boolean isAscending) {
        // The sort arguments are not used here; refresh only reloads the listing through the
        // flows.
        mUIFlows.refresh();
    }

    public void newActionCalled() {
        // The full create menu (which includes upload) appears only on KitKat or later and when
        // the folder allows creating files; otherwise the new-folder name dialog opens directly,
        // with no error and no earlier name.
        if(shouldAllowedUploadFromApp() && mItemsBrowser.getActionsAllowed().createFile)
            showCreateMenu();
        else
            showNewFolderNameDialog(CreateNewContract.ErrorType.OK,null);

    }

    /**
     * Same API-level check as getUploadIntent, so the menu that offers upload appears only where
     * an upload intent can be built.
     */
    private boolean   shouldAllowedUploadFromApp(){
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
    }

    private void showCreateMenu(){
        CreateNewDialog createMenuDialog = new CreateNewDialog();
        createMenuDialog.setCreateNewActionsListener(mCreateNewActionsListener);
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.create_new_menu);
        createMenuDialog.setArguments(arguments);
        createMenuDialog.show(mMelterioActivity.getSupportFragmentManager(), BottomDialog.class.getName());
    }

    /**
     * Builds a fresh set of listeners each time the actions menu opens and hands them, with the
     * tapped item, to the dialog.
     */
    private void showActionsMenu(int itemPosition) {
        ItemActionsContract.ItemActionsListener itemActionsListener = new ItemActionsUIFlows(mMapper, this);

        DeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(mMelterioActivity);

        // After a successful delete, reloads the folder and clears the spinners.
        deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
            @Override
            public void onSuccess() {
                mUIFlows.refresh();
                handleUIAfterRequestEnd();
            }
        });

        DeleteContract.DeleteActionListener deleteActionListener = new DeleteUIFlow(mMapper,
                new DeleteViewHandler(deleteViewFragmentProxy),
                new BackgroundTaskMonitor());
        deleteViewFragmentProxy.setActionListener(deleteActionListener);

        CopyContract.ActionsListener copyActionListener =
                new CopyUIFlows(mMapper, new CopyViewHandler(this, mItemsBrowser), new BackgroundTaskMonitor());

        // Kept in a field because the rename dialogs and the undo toast opened later need this
        // same listener.
        mRenameActionListener = new RenameUIFlow(mMapper, this, new BackgroundTaskMonitor());

        ItemActionsDialog itemActionsDialog = new ItemActionsDialog();
        // Looks the item up by its position in the adapter, which is the same index passed on to
        // the dialog.
        ItemInfo itemInfo = mItemsBrowser.getItemAtIndex(itemPosition);

        itemActionsDialog.setItemActionsListener(itemActionsListener, mRenameActionListener, deleteActionListener, copyActionListener, getOfflineActionListener());
        itemActionsDialog.setItemInfo(mItemsBrowser, itemInfo, itemPosition, mFileBrowserIconsPresenter);

        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.file_browser_actions_menu);
        itemActionsDialog.setArguments(arguments);
        itemActionsDialog.show(mMelterioActivity.getSupportFragmentManager(), BottomDialog.class.getName());
    }

    @Override
    public void showNewFolderNameDialog(CreateNewContract.ErrorType errorType, String lastFolderName) {
        // The new folder goes into the folder the ItemsBrowser currently shows.
        String parentFolder = mItemsBrowser.getHref();
        NewFolderInputDialog alertDialog = initNewFolderDialog(parentFolder, errorType, lastFolderName);
        alertDialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    @Override
    public void showUploadFilePage() {
        // getUploadIntent returns null below KitKat, and then nothing is started.
        Intent intent = getUploadIntent();
        if (intent != null)
            startActivityForResult(intent, UPLOAD_FILE_REQUEST_CODE);
    }

    /**
     * Used both for a first attempt and for a retry after a name conflict, in which case
     * lastFolderName carries the name typed before.
     */
    public NewFolderInputDialog initNewFolderDialog(String parentFolder, CreateNewContract.ErrorType errorType, String lastFolderName) {

        NewFolderInputDialog newFolderNameDialog = new NewFolderInputDialog();
        newFolderNameDialog.setCreateNewActionsListener(mCreateNewActionsListener);
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.alert_input_dialog);
        arguments.putBoolean("cacnelOnRightButton", false);
        arguments.putString("alertTitle", getString(R.string.newFolderDialog));
        // Only NAME_CONFLICT adds an error line; other error types show the plain dialog.
        if (errorType == CreateNewContract.ErrorType.NAME_CONFLICT) {
            arguments.putString("errorMsg", getString(R.string.folderNameConflictMsg));
        }
        // Bundle keys are plain strings, so the dialog has to read each one with exactly the
        // spelling used here.
        arguments.putString("lastFolderName", lastFolderName);
        arguments.putString("paretnFolder", parentFolder);
        arguments.putString("rightButtonText", getString(R.string.alertDialogOK));
        arguments.putString("leftButtonText", getString(R.string.alertDialogCancel));

        newFolderNameDialog.setArguments(arguments);

        return newFolderNameDialog;
    }

    @Override
    public void showCreatingFolderProgress() {
        showProgressBar();
    }

    /**
     * Ending folder creation reloads the listing so the new folder shows up, then cancels the
     * delayed progress bar and hides it.
     */
    @Override
    public void hideCreatingFolderProgress() {
        mUIFlows.refresh();
        handleUIAfterRequestEnd();
    }

    @Override
    public void relocateToNewFolder(String folderName) {
        // Passes along the index of the first visible row, read from the LinearLayoutManager made
        // in initRecyclerView.
        mUIFlows.openFolder(folderName, ((LinearLayoutManager) mRecyclerViewLayoutManager).findFirstVisibleItemPosition());
    }

    @Override
    public void showCamera() {
        // get uri for image file
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The flows supply the URI the camera app is to write into; keeping its string lets
        // onActivityResult upload that same file, even after recreation.
        Uri imageTmpUri = mUIFlows.getUploadFromCameraTmpUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageTmpUri);
        mUploadFromCameraTmpUri = imageTmpUri.toString();
        if (null == mStoragePermissionHandler)
            mStoragePermissionHandler = new MelterioStoragePermissionHandler(mMelterioActivity);
        // Without storage permission the capture waits: the intent starts from the callback once
        // onRequestPermissionsResult reports a grant to the same handler.
        if (!mStoragePermissionHandler.havePermission(mUploadFromCameraTmpUri)) {
            mStoragePermissionHandler.requestPermission(mUploadFromCameraTmpUri, new StoragePermissionHandler.OnPermissionsAcquireHandler() {
                @Override
                public void onPermissionsAcquired() {
                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                }
            });
        } else {
            startActivityForResult(intent, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Hands the flows both the tapped position and the current scroll position; the flows
        // decide between opening a folder and handling a file.
        mUIFlows.openItem(position, ((LinearLayoutManager) mRecyclerViewLayoutManager).findFirstVisibleItemPosition());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the storage-permission request code is handled; results for other codes are
        // ignored.
        switch (requestCode) {
            case MelterioStoragePermissionHandler.STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Forwards the grant to the handler that issued the request in showCamera.
                    mStoragePermissionHandler.onPermissionAcquired();
                } else {
                    String message = getString(R.string.storagePermissionNoPermission);
                    mMelterioActivity.showToastMessage(message);
                }
                break;
            }
        }
    }

    @Override
    public void showPublicLinkActivity(ItemInfo itemInfo) {
        Intent intent = new Intent(getContext(), NewLinkActivity.class);

        intent.putExtra("RESOURCE_NAME", itemInfo.name);
        intent.putExtra("RESOURCE_HREF", itemInfo.href);
        intent.putExtra("RESOURCE_IS_FOLDER", itemInfo.isFolder);
        // Read-only if the item itself is ReadOnly or its invite access is anything but ReadWrite;
        // for example, a ReadWrite item whose invite access is ReadOnly still gets true.
        intent.putExtra("RESOURCE_READ_ONLY", (itemInfo.permission == ItemInfo.Permission.ReadOnly) || (itemInfo.actionsAllowed.invitePermissions.allowedAccess != ItemInfo.Permission.ReadWrite) );

        getActivity().startActivity(intent);
    }

    @Override
    public void setOnFolderChooseHandler(CopyContract.OnFolderChooseHandler onFolderChooseHandler) {
        mOnFolderChooseHandler = onFolderChooseHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FOLDER_BROWSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The folder-browser activity returns the chosen target folder along with the item
                // and the command it was chosen for.
                String selectedFolderHref = data.getStringExtra("folderHref");
                String itemHref = data.getStringExtra("resultParamItemHref");
                String itemName = data.getStringExtra("resultParamItemName");
                // A missing command extra falls back to 0 before being turned into a CopyMoveType.
                CopyResource.CopyMoveType cmdType = CopyResource.CopyMoveType.fromInteger(data.getIntExtra("resultParamCmdType", 0));
                if (null == mOnFolderChooseHandler) { // rebuild the handler from the result extras when none was set
                    CopyUIFlows copyActionListener =
                            new CopyUIFlows(mMapper, new CopyViewHandler(this, mItemsBrowser), new BackgroundTaskMonitor());
                    mOnFolderChooseHandler = copyActionListener.getOnFolderChooseHandler(cmdType, itemName, itemHref);
                }
                // Runs for both an existing handler and a rebuilt one, with the folder the user
                // picked.
                mOnFolderChooseHandler.onFolderChooseDone(selectedFolderHref);
            }
        } else if (UPLOAD_FILE_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Uploads into the folder being shown now, not the folder where the picker was
                // opened.
                if (data != null) {
                    Uri uri = data.getData();
                    mUIFlows.uploadFromUri(uri, mFileBrowserIconsPresenter.getCurrentFolderHref());
                }
            }
        } else if (CAMERA_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Uses the URI saved in showCamera, then clears it so a later onSaveInstanceState
                // no longer writes it out.
                Uri uri = Uri.parse(mUploadFromCameraTmpUri);
                mUploadFromCameraTmpUri = null;
                mUIFlows.uploadFromCamera(uri, mFileBrowserIconsPresenter.getCurrentFolderHref());
            }
        }
    }

    @Override
    public void showRenameDialog(String resourceHref, String resourceName, String resourceExtension, boolean isFolder, RenameContract.ErrorType errorType) {
        // Used both for the first prompt and for a retry after a name conflict; the listener comes
        // from the last showActionsMenu call.
        RenameDialog rename = new RenameDialog();
        rename.setRenameActionListener(mRenameActionListener);
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.alert_input_dialog);
        arguments.putBoolean("cacnelOnRightButton", false);

        if (isFolder) {
            arguments.putString("alertTitle", getString(R.string.renameFolder));
        } else {
            arguments.putString("alertTitle", getString(R.string.renameFile));
        }

        arguments.putString("RESOURCE_PARENT_PATH", mItemsBrowser.getHref());
        arguments.putString("RESOURCE_PATH", resourceHref);
        arguments.putString("RESOURCE_NAME", resourceName);
        arguments.putString("RESOURCE_EXTENSION", resourceExtension);
        arguments.putBoolean("RESOURCE_IS_FOLDER", isFolder);
        // Only NAME_CONFLICT adds an error line to the dialog.
        if (errorType == RenameContract.ErrorType.NAME_CONFLICT) {
            String errorMsg = getActivity().getResources().getText(R.string.renameConflictMessage).toString();
            arguments.putString("errorMsg", errorMsg);
        }
        arguments.putString("rightButtonText", getString(R.string.alertDialogOK));
        arguments.putString("leftButtonText", getString(R.string.alertDialogCancel));
        rename.setArguments(arguments);
        rename.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    @Override
    public void showRenameProgress() {
        showActionProgress(getString(R.string.renameProgress));
    }

    @Override
    public void onRenameComplete(String resourceHref, String resourceBaseName, boolean isFolder, String renamedTo) {
        String message;
        // A null new name marks a failed rename; otherwise the message is built from the format
        // string with the item kind and the shortened new name.
        if (renamedTo == null) { // error
            message = getString(R.string.renameFailedTitle);
        } else {
            String baseMessage = getString(R.string.renameComplete);
            String resourceString = isFolder ? getString(R.string.folder) : getString(R.string.file);
            // naiveEllipsize shortens long names before they go into the toast text.
            String newName = StringUtils.naiveEllipsize(renamedTo, 30, 10);
            message = String.format(baseMessage, resourceString, newName);
        }
        // The toast offers an undo button whose handler issues another rename through the same
        // listener.
        CustomToast toast = new CustomToast(mMelterioActivity, message, Toast.LENGTH_LONG, getString(R.string.undoActionButton),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the original href, the new name, the folder shown at tap time and
                        // the original base name to doRename.
                        mRenameActionListener.doRename(resourceHref, renamedTo, mItemsBrowser.getHref(), resourceBaseName);
                    }
                },
                false);
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public void showToastMessage(CustomToast toast) {
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public void showChangedExtensionDialog(String resourcePath, String resourceName, String suggestedName, String suggestedNameExtension) {
        String format = getString(R.string.changedFileExtension);
        // The changed extension is put into the format string; the removed-extension case below
        // uses a fixed message instead.
        String message = String.format(format, suggestedNameExtension);
        showRenameConsent(resourcePath, resourceName, suggestedName, message);
    }

    @Override
    public void showRemovedExtensionDialog(String resourcePath, String resourceName, String suggestedName) {
        String message = getString(R.string.removedFileExtension);
        showRenameConsent(resourcePath, resourceName, suggestedName, message);
    }

    @Override
    public void showRenameErrorMessage(RenameContract.ErrorType errorType) {

    }

    /**
     * Asks the user to confirm a rename to suggestedName; the dialog reports the answer back
     * through mRenameActionListener.
     */
    public void showRenameConsent(String resourcePath, String resourceName, String suggestedName, String message) {

        RenameConsentDialog renameConsent = new RenameConsentDialog();

        renameConsent.setRenameActionListener(mRenameActionListener);
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.alert_dialog_with_header);
        arguments.putString("RESOURCE_PARENT_PATH", mItemsBrowser.getHref());
        arguments.putString("RESOURCE_PATH", resourcePath);
        arguments.putString("RESOURCE_NAME", resourceName);
        arguments.putString("NEW_RESOURCE_NAME", suggestedName);
        arguments.putString("RENAME_CONSENT_MESSAGE", message);

        renameConsent.setArguments(arguments);
        renameConsent.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    @Override
    public void showActionProgress(String progressTitle) {
        Bundle arguments = new Bundle();
        arguments.putString("PROGRESS_DIALOG_TITLE", progressTitle);
        // The dialog is created at once but shown only after 500 ms, so an action that ends sooner
        // never shows it.
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(arguments);

        // hideActionProgress removes this runnable if it is still pending.
        mShowActionProgressBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
            }
        }, 500);
    }

    @Override
    public void hideActionProgress() {
        // Dismissing first covers the case where the delay has run out; clearing callbacks
        // afterwards covers the case where it has not.
        hideProgressDialog();
        mUIFlows.refresh();
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
        handleUIAfterRequestEnd();
    }

    private void hideProgressDialog() {
        // Dismisses only a dialog that is showing; one still waiting in the handler is cancelled
        // by the caller instead.
        if (mProgressDialog != null && mProgressDialog.isVisible()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onItemInfo(int position) {
        showActionsMenu(position);
    }

    @Override
    public void onItemBind(int relativePosition) {
        // The adapter reports each bound row so the flows can act on that item.
        mUIFlows.showItem(relativePosition);
    }

    public boolean handleBackButtonClick() {
        // Passes the flows' result through unchanged to the caller.
        return mUIFlows.goBack();
    }

    private void initSwipeRefresh(View view) {
        mSwipeContainer = view.findViewById(R.id.fileBrowserSwipeRefresh);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network no request is made, so the spinner is stopped here; otherwise
                // the flows' callbacks stop it through handleUIAfterRequestEnd.
                if (mMelterioActivity.isNetworkAvailable()) {
                    mUIFlows.refresh();
                } else {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        });
        mSwipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    private void initRecyclerView(View view) {
        mRecyclerView = view.findViewById(R.id.fileBrowserTableRecyclerView);
        // Tells the RecyclerView its size does not depend on the adapter's contents.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row height in pixels, taken from the dimension resource and truncated to int, for the
        // adapter.
        int targetHeightPx = (int) getActivity().getResources().getDimension(R.dimen.file_browser_row_height);

        // The presenter comes from the host activity, which makes it shared with the activity; it
        // is also asked for the current folder when saving state and uploading.
        mFileBrowserIconsPresenter = mActivityActionsHandler.getFileBrowserPresenter();
        mFileBrowserTableAdapter = new FileBrowserTableAdapter(mFileBrowserIconsPresenter, this, targetHeightPx);
        mRecyclerView.setAdapter(mFileBrowserTableAdapter);
    }

    /***
     * Implementation of FileBrowserUIFlows.UIActions
     */
    @Override
    public void startGetFolderInfo() {
        showProgressBar();
    }

    @Override
    public void showProgressBar() {
        // The bar appears only if no handleUIAfterRequestEnd or showFolderNotAvailable call has
        // cleared this runnable within 500 ms.
        mShowProgressBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void showFolderNotAvailable(String href) {
        mOfflineFolderLayout.setVisibility(View.VISIBLE);
        mEmptyFolderLayout.setVisibility(View.GONE);
        mOfflineFolderLayout.setClickable(true);

        // An empty href means the root folder, so the root name is used for the title.
        if (href.length() == 0) {
            href = getString(R.string.root_folder_name);
        }

        String fileName = StringUtils.hrefToFileName(href);
        mActivityActionsHandler.updateTitle(fileName);
        Button openOffline = mOfflineFolderLayout.findViewById(R.id.open_offline_activity_button);
        // Lets the user jump to the list of items kept offline when this folder cannot be reached.
        openOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mMelterioActivity, AvailableOfflineActivity.class);
                startActivity(intent);
            }
        });

        // Stops the refresh spinner and cancels a progress bar that has not appeared yet.
        mSwipeContainer.setRefreshing(false);
        mShowProgressBarHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Takes the text after the last "/" and URL-decodes it as UTF-8; for example
     * "/a/b/My%20File.txt" gives "My File.txt", a trailing slash keeps the whole string, and null
     * gives "".
     */
    private String hrefToName(String href) {
        String name = "";
        if (href == null) return name;
        name = href;
        int index = name.lastIndexOf("/");
        // Cutting is skipped when there is no slash or the slash is the last character, so the
        // name is never empty because of the cut.
        if ((-1 != index) && (index + 1 < name.length())) {
            name = name.substring(index + 1);
        }
        try {
            // When decoding fails the name is returned undecoded.
            name = URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {

        }
        return name;
    }

    @Override
    public void onOpenItem(String folderPath, String folderName, boolean isEmpty, Integer scrollToPosition) {

        // Clears the progress indicators before the folder is shown.
        handleUIAfterRequestEnd();
        mActivityActionsHandler.onOpenFolder(folderPath);

        // At the root, the toolbar is given true and the presenter derives the title; in a
        // subfolder, the toolbar is given false and the title is the folder name from the flows.
        if (mFileBrowserIconsPresenter.isRootFolder(folderPath)) {
            mActivityActionsHandler.toggleToolbarIcon(true);
            mActivityActionsHandler.updateTitle(mFileBrowserIconsPresenter.getFolderNameFromHref(folderPath));
        } else {
            mActivityActionsHandler.toggleToolbarIcon(false);
            mActivityActionsHandler.updateTitle(folderName);
        }
        updateUi(isEmpty);
        // Scrolls only when there are rows and a position was given; offset 0 puts that row at the
        // top of the list.
        if (!isEmpty && null != scrollToPosition) {
            ((LinearLayoutManager) mRecyclerViewLayoutManager).scrollToPositionWithOffset(scrollToPosition, 0);
        }
    }

    @Override
    public void onGoBack(String prevFolderName, boolean canGoBack) {
        // The toolbar icon flips to its root state when there is nothing left to go back to, and
        // the title then becomes the root name.
        boolean toggleToHamburger = !canGoBack;
        mActivityActionsHandler.toggleToolbarIcon(toggleToHamburger);

        mEmptyFolderLayout.setVisibility(View.GONE);
        mOfflineFolderLayout.setVisibility(View.GONE);

        // Redraws the list for the folder the flows went back to, with both overlay layouts
        // hidden.
        mFileBrowserTableAdapter.notifyDataSetChanged();
        String title = toggleToHamburger ? getString(R.string.root_folder_name) : prevFolderName;
        mActivityActionsHandler.updateTitle(title);
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String traceInfo) {
        // May be called off the UI thread, so the work is posted to it; once the fragment is
        // detached and has no activity, the call does nothing.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    handleUIAfterRequestEnd();
                    mMelterioActivity.handleServerException(errorCode, traceInfo);
                }
            });
        }
    }

    @Override
    public void alertPassphraseRequired(String href, ValidatePassphrase.ValidType validType, FileBrowserUIFlows.PassphraseResolvedAction passphraseResolvedAction) {
        // Clears the progress indicators before the passphrase prompt appears.
        handleUIAfterRequestEnd();
        PassphraseInputDialog alertDialog = new PassphraseInputDialog();
        alertDialog.setPassphraseResolvedAction(passphraseResolvedAction);

        Bundle arguments = new Bundle();
        arguments.putString("href", href);
        arguments.putInt("layoutId", R.layout.alert_input_dialog);
        arguments.putBoolean("cacnelOnRightButton", false);
        // The title quotes the protected item's name, taken from its href by hrefToName.
        arguments.putString("alertTitle", String.format(getString(R.string.passphraseRequiredText), "\"" + hrefToName(href) + "\""));
        // The error line depends on the validation result: a wrong passphrase and too many
        // attempts each get their own message, other results show none.
        if (validType == ValidatePassphrase.ValidType.NOT_VALID) {
            arguments.putString("errorMsg", getString(R.string.wrong_phassphrase_msg));
        } else if (validType == ValidatePassphrase.ValidType.TOO_MANY) {
            arguments.putString("errorMsg", getString(R.string.too_many_wrong_phassphrase_msg));
        }
        arguments.putString("rightButtonText", getString(R.string.alertDialogOK));
        arguments.putString("leftButtonText", getString(R.string.alertDialogCancel));

        alertDialog.setArguments(arguments);
        alertDialog.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    @Override
    public void onChangeFolder(final boolean isEmpty) {
        if (null != getActivity()) {
            // Marks the UI as busy for test synchronisation until the posted update has run, with
            // the key built from the current folder href.
            final IdlingResourceTestsSync espressoIdlingResource = mMapper.getValueForKey(IdlingResourceTestsSync.class);
            espressoIdlingResource.waitingFor("onChangeFolder" + mItemsBrowser.getHref());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUi(isEmpty);
                    // Reports the UI as ready only after updateUi has finished on the UI thread.
                    espressoIdlingResource.resourceIsReady("onChangeFolder" + mItemsBrowser.getHref());
                }
            });
        }
    }

    @Override
    public void onEndWithError() {
        handleUIAfterRequestEnd();
    }

    @Override
    public void previewItem(String resourceHref) {
        // Opens the preview screen for the given item href.
        Intent previewIntent = new Intent(getContext(), PreviewActivity.class);
        previewIntent.putExtra("href", resourceHref);
        getActivity().startActivity(previewIntent);
    }

    @Override
    public void openInItem(String resourceHref) {

        showOpenInDialog(resourceHref);
    }

    private void handleUIAfterRequestEnd() {
        // Ends any request's visual state: cancels a pending progress bar, hides one already shown
        // and stops the swipe spinner.
        mShowProgressBarHandler.removeCallbacksAndMessages(null);
        mProgressBar.setVisibility(View.GONE);
        mSwipeContainer.setRefreshing(false);
    }

    private void updateUi(boolean isEmpty) {
        mFileBrowserTableAdapter.notifyDataSetChanged();
        // Called on every list update, so each folder change also runs the activity's connectivity
        // check.
        mMelterioActivity.checkAndNotifyConnectivity();
        if (isEmpty) {
            mOfflineFolderLayout.setVisibility(View.GONE);
            mEmptyFolderLayout.setVisibility(View.VISIBLE);
            // The empty-folder overlay is clickable so it takes touches meant for the list behind
            // it; the offline overlay is always hidden here.
            mEmptyFolderLayout.setClickable(true);
        } else {
            mOfflineFolderLayout.setVisibility(View.GONE);
            mEmptyFolderLayout.setVisibility(View.GONE);
        }
    }

    /***
     * Implementation of ItemActionsContract.ViewHandler
     */
    @Override
    public void showItemDetailsScreen(int positionInFolder) {
        // The details screen gets the item's position within the folder, not its href.
        Intent fileDetailsIntent = FileDetailsActivity.buildIntent(mMelterioActivity, positionInFolder);
        startActivity(fileDetailsIntent);
    }

    @Override
    public void showOpenInDialog(String resourceHref) {

        // Each call builds new open-in flows, UI handler and download handler tied to the host
        // activity.
        OpenInFlows openInFlows = new OpenInFlows(mMapper);

        OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler(mMelterioActivity, mMapper);

        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(mMelterioActivity);

        openInFlows.openInFile(resourceHref, openInUiHandler, backgroundDownloadHandler);
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return mMelterioActivity.getSupportFragmentManager();
    }


    private Intent getUploadIntent() {
        Intent intent = null;
        // Returns null below KitKat; callers check for it before starting an activity.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        return intent;
    }

    private AvailableOfflineContract.UserActionsListener getOfflineActionListener() {
        // Only refreshOfflineList has an effect, redrawing the list as not empty; fileReady always
        // returns false and the other methods do nothing.
        return new AvailableOfflineContract.UserActionsListener() {
            @Override
            public void openItem(int position) {

            }

            @Override
            public void openItemInfo(int ItemPosition) {

            }

            @Override
            public void refreshOfflineList() {
                updateUi(false);
            }

            @Override
            public void sortFilesList(int sortId, boolean isAscending) {

            }

            @Override
            public void unregisterOfflineListener() {

            }

            @Override
            public void registerOfflineListener() {

            }

            @Override
            public void sortRequest() {

            }

            @Override
            public boolean fileReady(String href) {
                return false;
            }

            @Override
            public void loadOfflineFiles() {

            }

        };

    }

    /**
     * Implemented by the host activity so the fragment can change the toolbar icon and title, get
     * the shared presenter, and report each opened folder.
     */
    public interface ActivityActionsHandler {
        FileBrowserIconsPresenter getFileBrowserPresenter();
        void toggleToolbarIcon(boolean isToolbarInRootFolder);
        void updateTitle(String title);
        void onOpenFolder(String folderHref); // call when user opens folder
    }
}
