/*
 * Provides the rename screen's view side: it builds rename and consent dialogs from argument
 * bundles, shows a progress dialog after a short delay, and reports the outcome in a toast with an
 * undo button. The rename action listener is passed to each dialog and used by undo, so
 * setRenameActionListener should run before any dialog is shown. showRenameProgress and
 * hideActionProgress share the progress dialog and its pending show, and hideActionProgress also
 * signals the optional end handler.
 */
package com.melterio.fileBrowser.rename;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.ProgressDialog;
import com.melterio.views.RenameConsentDialog;
import com.melterio.views.RenameDialog;
import com.kp.vbox.R;

public class DefaultRenameViewHandler implements RenameContract.ViewHandler
{
    private final MelterioActivity mMelterioActivity;
    private RenameContract.RenameActionListener mRenameActionListener;
    private final ItemsBrowser mItemsBrowser;
    /**
     * Runs the delayed progress-dialog show on the main looper; hideActionProgress clears all of
     * its pending callbacks.
     */
    private final Handler mShowActionProgressBarHandler;
    private ProgressDialog mProgressDialog;
    /**
     * May be null; it is checked before use.
     */
    private final RenameEndHandler mRenameEndHandler;

    public interface RenameEndHandler {
        void onRenameEnd();
    }

    public DefaultRenameViewHandler(MelterioActivity melterioActivity, Mapper mapper,RenameEndHandler renameEndHandler)
    {
        mMelterioActivity = melterioActivity;
        mRenameEndHandler = renameEndHandler;
        // Read once at construction; its href gives the current folder for the consent dialog and
        // for undo.
        mItemsBrowser = mapper.getValueForKey(ItemsBrowser.class);
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    public void setRenameActionListener(RenameContract.RenameActionListener renameActionListener)
    {
        mRenameActionListener = renameActionListener;
    }

    @Override
    public void showRenameDialog(String href, String resourceName, String resourceExtension, boolean isFolder, RenameContract.ErrorType errorType)
    {
        RenameDialog rename = new RenameDialog();
        rename.setRenameActionListener(mRenameActionListener);
        Bundle args = new Bundle();

        args.putInt("layoutId", R.layout.alert_input_dialog);
        args.putBoolean("cacnelOnRightButton", false);
        if (isFolder)
            args.putString("alertTitle", mMelterioActivity.getString(R.string.renameFolder));
        else {
            args.putString("alertTitle", mMelterioActivity.getString(R.string.renameFile));
        }
        // Here the parent path comes from the item's href, while showRenameConsent uses the
        // browser's current href.
        args.putString("RESOURCE_PARENT_PATH", StringUtils.getParentPath(href));
        args.putString("RESOURCE_PATH", href);
        args.putString("RESOURCE_NAME", resourceName);
        args.putString("RESOURCE_EXTENSION", resourceExtension);
        args.putBoolean("RESOURCE_IS_FOLDER", isFolder);
        // Only NAME_CONFLICT adds an error message; any other error type shows the dialog without
        // one.
        if(errorType == RenameContract.ErrorType.NAME_CONFLICT){
            String message = mMelterioActivity.getResources().getText(R.string.renameConflictMessage).toString();
            args.putString("errorMsg", message);
        }
        args.putString("rightButtonText", mMelterioActivity.getString(R.string.alertDialogOK));
        args.putString("leftButtonText", mMelterioActivity.getString(R.string.alertDialogCancel));

        rename.setArguments(args);
        rename.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    @Override
    public void showRenameProgress()
    {
        final String progressTitle = mMelterioActivity.getString(R.string.renameProgress);


        Bundle args = new Bundle();
        args.putString("PROGRESS_DIALOG_TITLE",progressTitle);
        // Each call replaces mProgressDialog, so hideProgressDialog only ever sees the latest one.
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(args);


        // The show waits 500 ms. If hideActionProgress runs first, for example when a rename ends
        // at 200 ms, the pending show is removed and no dialog appears.
        mShowActionProgressBarHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
            }
        }, 500);
    }

    @Override
    public void showChangedExtensionDialog(String resourcePath, String resourceName,String newResourceName, String newResourceExtension)
    {
        String template = mMelterioActivity.getString(R.string.changedFileExtension);
        // The template is filled in with the new extension only.
        String message = String.format(template, newResourceExtension);
        showRenameConsent(resourcePath, resourceName, newResourceName, message);
    }

    @Override
    public void showRemovedExtensionDialog(String resourcePath, String resourceName,String newResourceName)
    {
        String message = mMelterioActivity.getString(R.string.removedFileExtension);
        showRenameConsent(resourcePath, resourceName, newResourceName, message);
    }



    @Override
    public void showRenameErrorMessage(RenameContract.ErrorType errorType)
    {

    }

    @Override
    public void onRenameComplete(final String itemHref,final String resourceName, boolean isFolder, final String newResourceName) {
        String message;
        // A null new name means the rename failed; the toast then shows the failure title but
        // still offers undo.
        if (newResourceName == null) {
            message = mMelterioActivity.getString(R.string.renameFailedTitle);
        } else {
            String template = mMelterioActivity.getString(R.string.renameComplete);
            String resourceString;
            if (isFolder)
                resourceString = mMelterioActivity.getString(R.string.folder);
            else {
                resourceString = mMelterioActivity.getString(R.string.file);
            }
            // The new name is shortened before it goes into the template, after the word "file" or
            // "folder".
            String shortFileName = StringUtils.naiveEllipsize(newResourceName, 30, 10);
            message = String.format(template, resourceString, shortFileName);
        }
        CustomToast toast = new CustomToast(mMelterioActivity, message, Toast.LENGTH_LONG, mMelterioActivity.getString(R.string.undoActionButton), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Undo calls doRename with the new name before the original one, and with the
                // folder the browser shows when the button is tapped, not when the toast was
                // built.
                mRenameActionListener.doRename(itemHref,newResourceName, mItemsBrowser.getHref(), resourceName);
            }
        }, false);

        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public void hideActionProgress()
    {
        // A visible dialog is dismissed first, then any pending show is cancelled, and the end
        // handler runs last if one was given.
        hideProgressDialog();
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
        if(mRenameEndHandler != null)
            mRenameEndHandler.onRenameEnd();
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData)
    {
        if (mMelterioActivity != null)
        {
            // Posting to the UI thread lets this be called from any thread; runOnUiThread runs the
            // task at once when already on the UI thread.
            mMelterioActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    mMelterioActivity.handleServerException(errorCode, errorData);
                }
            });
        }
    }

    private void showRenameConsent(String resourcePath, String resourceName,String newResourceName, String message)
    {
        RenameConsentDialog renameConsent = new RenameConsentDialog();
        renameConsent.setRenameActionListener(mRenameActionListener);

        Bundle args = new Bundle();
        args.putInt("layoutId", R.layout.alert_dialog_with_header);
        args.putString("RESOURCE_PARENT_PATH", mItemsBrowser.getHref());
        args.putString("RESOURCE_PATH", resourcePath);
        args.putString("RESOURCE_NAME", resourceName);
        args.putString("NEW_RESOURCE_NAME", newResourceName);
        args.putString("RENAME_CONSENT_MESSAGE", message);

        renameConsent.setArguments(args);
        renameConsent.show(mMelterioActivity.getFragmentManager(), MelterioAlertDialog.class.getName());
    }

    private void hideProgressDialog()
    {


        // A dialog whose delayed show has not run yet is not visible and is left alone;
        // hideActionProgress cancels that pending show.
        if (mProgressDialog != null && mProgressDialog.isVisible())
        {
            mProgressDialog.dismiss();
        }
    }
}
