/*
 * Receives content shared by other apps and uploads it into a folder the user chooses. Each
 * onResume checks the share intent, then init takes one of two paths. For several items it opens
 * the folder picker once and uploads them all when the result returns. For one item it builds a
 * form with a name field, a folder label and upload, cancel and change-folder buttons. Picker
 * results come back through onActivityResult and upload through uploadFile, which hands the work
 * to ExternalUploadFlows together with a storage permission handler whose answer returns through
 * onRequestPermissionsResult. Lifecycle steps do their work only when isAuthorized() is true.
 */
package com.melterio.upload.externalUpload;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.exteranlServices.ExternalServicesListener;
import com.melterio.fileBrowser.FileBrowserIconsPresenter;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UserParamsStorage;
import com.kp.vbox.R;

import java.util.ArrayList;

public class ExternalUploadActivity extends MelterioActivity implements ExternalUploadFlows.UIActionsHandler {


    /**
     * Saved-state key for mAlreadyHandleMultiple.
     */
    public static final String ALREADY_HANDLE_MULTIPLE = "alreadyHandleMultiple";
    /**
     * Set on both the folder label and the picker intent so the scene transition can pair the two
     * views.
     */
    private static final String TRANSITION_NAME = "externalUploadToFolderBrowser";
    /**
     * Tells onActivityResult which path a picker result belongs to.
     */
    private static final int CHOOSE_FOLDER_SINGLE_REQUEST_CODE = 1;
    private static final int CHOOSE_FOLDER_MULTIPLE_REQUEST_CODE = 2;
    /**
     * Href of the target folder. It is null until init or a picker result sets it, and "" means no
     * folder is chosen yet.
     */
    private String mHref;
    private Mapper mMapper;
    private Button mUploadButton;
    private TextSwitcher mCurrentFolderTextView;
    /**
     * Replaced on each uploadFile call, so permission results go to the handler of the latest
     * upload.
     */
    private MelterioStoragePermissionHandler mStoragePermissionHandler;
    private ArrayList<Uri> mFileUris;
    /**
     * True once the picker has been opened for several items, so later resumes and recreated
     * screens do not open it again.
     */
    private boolean mAlreadyHandleMultiple;
    private EditText mFileNameView;
    private String mFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_upload_activity);
        if (isAuthorized()) {
            if (savedInstanceState == null) {
                mAlreadyHandleMultiple = false;
            } else {
                // The flag is restored only for an authorized user; otherwise it keeps its default
                // of false.
                mAlreadyHandleMultiple = savedInstanceState.getBoolean(ALREADY_HANDLE_MULTIPLE, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isAuthorized()) {

        }
    }

    @Override
    protected void onResume() {
        // init runs on every authorized resume, including the return from the folder picker, so
        // each step it calls must tolerate being repeated.
        super.onResume();
        if (isAuthorized()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null &&
                    (action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_SEND)) &&
                    intent.hasExtra(Intent.EXTRA_STREAM)) {
                init(intent, action);
                // Stays null on the multiple path and while PIN validation blocks init, so the
                // name field is filled only for a single item, and only once, so a later resume
                // (back from the folder picker) keeps the name the user typed.
                if (mFileName != null && mFileNameView == null) {
                    initFileNameText(mFileName);
                }
            } else {
                // Any other action, or a share without a stream, is rejected at once.
                String message = getString(R.string.canNotHandleContent);
                showToastMessage(message);
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending transfer-file message held by the external services listener, which is
        // looked up through the mapper.
        Logger.log(Log.VERBOSE, "GDTransferFileService", "onDestroy ExternalUploadActivity removePendingMessage");
        getMapper().getValueForKey(ExternalServicesListener.class).
                removePendingMessage("com.good.gdservice.transfer-file");

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a recreated screen from opening the multi-item picker a second time.
        outState.putBoolean(ALREADY_HANDLE_MULTIPLE, mAlreadyHandleMultiple);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MelterioStoragePermissionHandler.STORAGE_PERMISSION_REQUEST_CODE: {
                // An empty result array, as happens when the request is cancelled, counts as a
                // denial and closes the screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs the callback stored by the latest requestPermission call, which carries
                    // on with the pending upload.
                    mStoragePermissionHandler.onPermissionAcquired();
                } else {
                    String noPermission = getString(R.string.storagePermissionNoPermission);
                    showToastMessage(noPermission);
                    finish();
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled single pick changes nothing and keeps the previous folder.
        if (CHOOSE_FOLDER_SINGLE_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                mHref = data.getStringExtra("folderHref");
                // A screen recreated while the picker was open has no views yet: init builds them
                // for this folder at onResume, which comes after this result.
                if (mUploadButton != null) {
                    mUploadButton.setEnabled(true);
                    // alphaBy adds 1.0 to the current alpha, raising the 0.2 dim that init set
                    // when no folder was chosen.
                    mUploadButton.animate().alphaBy(1.0f).start();
                    String folderName = StringUtils.hrefToFileName(mHref);
                    mCurrentFolderTextView.setText(StringUtils.naiveEllipsize(folderName, 25, 10));
                }
            }
        } else if (CHOOSE_FOLDER_MULTIPLE_REQUEST_CODE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                mMapper = getMapper();
                // A screen recreated while the picker was open gets this result before onResume's
                // init reads the list.
                mFileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                mHref = data.getStringExtra("folderHref");
                // Each item gets its own name lookup and its own uploadFile call, which creates a
                // new flow and permission handler.
                for (final Uri fileUri : mFileUris) {
                    UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory =
                            mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
                    UploadContentParamsRetriever uploadContentParamsRetriever =
                            uploadContentParamsRetrieverFactory.createNewInstance(fileUri.toString());
                    uploadFile(fileUri.toString(), uploadContentParamsRetriever.getContentName());
                }
            }
            // Runs whatever the result code was, so cancelling the multi-item picker closes the
            // screen without uploading.
            finish();
        }
    }


    @Override
    public void close() {
        // Closes through back handling rather than calling finish directly.
        this.onBackPressed();
    }

    private void initChangeFolderButton() {
        Button changeFolder = (Button) findViewById(R.id.extUpSelectFolder);
        changeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String operation = getString(R.string.extUpUpload);
                String selectFolderText = getString(R.string.extUpSelectFolder);
                // The picker opens at the current mHref and is told that a single item is being
                // uploaded.
                int numberOfItems = 1;
                Intent intent = FolderBrowserActivity.
                        buildIntentForExternalUpload(ExternalUploadActivity.this, operation, selectFolderText, numberOfItems, TRANSITION_NAME, mHref);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ExternalUploadActivity.this, mCurrentFolderTextView, TRANSITION_NAME);
                    startActivityForResult(intent, CHOOSE_FOLDER_SINGLE_REQUEST_CODE, options.toBundle());
                } else {
                    startActivityForResult(intent, CHOOSE_FOLDER_SINGLE_REQUEST_CODE);
                }


            }
        });
    }

    private void initFileNameText(String fileName) {
        mFileNameView = (EditText) findViewById(R.id.extUpFileName);
        mFileNameView.setText(fileName);
        // The selection stops before the last dot, so typing replaces the base name and keeps the
        // extension. Example: "report.pdf" selects 0 to 6, and "README" has no dot, so all 6
        // characters are selected.
        final int lastDotIndex = fileName.lastIndexOf('.');
        mFileNameView.setSelection(0, lastDotIndex == -1 ? fileName.length() : lastDotIndex);
        mFileNameView.clearFocus();
    }

    private void initCurrentFolderText() {
        // Built only once. A ViewSwitcher holds at most two children, so repeating the two addView
        // calls on a later resume would throw.
        if (mCurrentFolderTextView == null) {
            mCurrentFolderTextView = (TextSwitcher) findViewById(R.id.extUpCurentFolder);
            mCurrentFolderTextView.setInAnimation(this, android.R.anim.slide_in_left);
            mCurrentFolderTextView.setOutAnimation(this, android.R.anim.slide_out_right);
            TextView firstTextView = new TextView(this);
            setTextAppearance(firstTextView, R.style.extUpFolderName);
            mCurrentFolderTextView.addView(firstTextView);
            TextView secondTextView = new TextView(this);
            setTextAppearance(secondTextView, R.style.extUpFolderName);
            mCurrentFolderTextView.addView(secondTextView);
            FileBrowserIconsPresenter fileBrowserIconsPresenter = new FileBrowserIconsPresenter(this, mMapper);
            // setCurrentText shows the first label without animation. Later changes go through
            // setText and slide.
            mCurrentFolderTextView.setCurrentText(fileBrowserIconsPresenter.getFolderNameFromHref(mHref));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mCurrentFolderTextView.setTransitionName(TRANSITION_NAME);
            }

        }
    }

    private void initUploadButton(final String contentPath) {
        mUploadButton = (Button) findViewById(R.id.extUpUpload);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read when the button is clicked, so the user's edits are used. The
                // content path is the one captured when the button was built.
                String fileName = mFileNameView.getText().toString();
                uploadFile(contentPath, fileName);

            }
        });
    }


    private void uploadFile(final String contentPath, final String fileName) {
        // A null path does nothing, and the screen stays open.
        if (contentPath != null) {
            final ExternalUploadFlows externalUploadFlows = new ExternalUploadFlows();
            final BackgroundUploadHandler backgroundUploadHandler =
                    mMapper.getValueForKey(BackgroundUploadHandler.class);
            mStoragePermissionHandler = new MelterioStoragePermissionHandler(ExternalUploadActivity.this);
            // Example: an href that decodes to "/Docs" with "a.pdf" gives "/Docs/a.pdf".
            String targetPath = StringUtils.decodeString(mHref) + "/" + fileName;
            externalUploadFlows.startUploadFile(contentPath, targetPath, backgroundUploadHandler,
                    mStoragePermissionHandler, this);
            // Without the permission the screen stays for the answer; ExternalUploadFlows closes it.
            if (mStoragePermissionHandler.havePermission(contentPath)) {
                finish();
            }
        }
    }

    private void initCancelButton() {
        final Button cancelButton = (Button) findViewById(R.id.extUpCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init(Intent intent, String action) {
        // Nothing is set up while PIN validation is pending. The next resume tries again.
        if (!shouldValidatePinCode()) {
            if (action.equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE)) {
                // The list is read on every resume, but the picker opens only while the flag is
                // false.
                mFileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (!mAlreadyHandleMultiple) {
                    String operation = getString(R.string.extUpUpload);
                    String selectFolderText = getString(R.string.extUpSelectFolder);
                    int numberOfFilesToUpload = mFileUris.size();
                    Intent folderBrowserIntent = FolderBrowserActivity.buildIntentForExternalUpload(ExternalUploadActivity.this,
                            operation, selectFolderText, numberOfFilesToUpload, TRANSITION_NAME, mHref);
                    startActivityForResult(folderBrowserIntent, CHOOSE_FOLDER_MULTIPLE_REQUEST_CODE);
                    mAlreadyHandleMultiple = true;
                }
            } else {
                Toolbar toolbar = (Toolbar) findViewById(R.id.extUpToolbar);
                setSupportActionBar(toolbar);
                String title = getString(R.string.extUpActivityTitle);
                getSupportActionBar().setTitle(title);
                mMapper = getMapper();
                UserParamsStorage userParamsStorage = mMapper.getValueForKey(UserParamsStorage.class);
                // A folder already chosen in the picker is kept across resumes. Otherwise the
                // user's home folder is used, or "" when there is none.
                if (mHref == null) {
                    mHref = userParamsStorage.getHomeFolder();
                    if (mHref == null) {
                        mHref = "";
                    }
                }


                initCancelButton();
                // mFileName is set to "" before any name lookup. onResume treats null as "don't
                // fill the field", so an empty name still reaches initFileNameText.
                mFileName = "";
                String contentPath = "";
                if (action.equalsIgnoreCase(Intent.ACTION_SEND) &&
                        intent.hasExtra(Intent.EXTRA_STREAM)) {
                    // A stream that is not a Uri leaves contentPath empty, and the name is then
                    // looked up for "".
                    if (intent.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri) {
                        Parcelable parcelableExtra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        contentPath = ((Uri) parcelableExtra).toString();
                    }

                    UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory =
                            mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
                    UploadContentParamsRetriever uploadContentParamsRetriever =
                            uploadContentParamsRetrieverFactory.createNewInstance(contentPath);
                    mFileName = uploadContentParamsRetriever.getContentName();
                }
                initUploadButton(contentPath);
                initCurrentFolderText();
                initChangeFolderButton();


                // Without a folder the upload button is disabled and dimmed until the picker
                // returns a folder.
                if (mHref.isEmpty()) {
                    mUploadButton.setEnabled(false);
                    mUploadButton.setAlpha(0.2f);
                }

            }
        }


    }
}
