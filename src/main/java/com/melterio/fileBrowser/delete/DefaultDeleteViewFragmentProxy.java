/*
 * Carries out the delete screen's UI requests on a MelterioActivity: the confirmation dialog, a
 * progress dialog whose appearance is delayed, toasts and server errors. It also reports success
 * to an optional listener. The DeleteActionListener set through setActionListener is handed to
 * each new confirmation dialog, so it must be set before showAreYouSureDialog. showActionProgress
 * and hideActionProgress share a main-looper Handler and the current ProgressDialog, so hiding
 * before the delay elapses cancels the pending show.
 */
package com.melterio.fileBrowser.delete;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.melterio.basic.EpicException;
import com.melterio.core.MelterioActivity;
import com.melterio.views.ConfirmDeleteDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.ProgressDialog;
import com.kp.vbox.R;

public class DefaultDeleteViewFragmentProxy implements DeleteViewFragmentProxy {

    private ProgressDialog mProgressDialog;
    /**
     * Bound to the main looper, so the delayed show runs on the UI thread whichever thread calls
     * showActionProgress.
     */
    private final Handler mShowActionProgressBarHandler;
    private final MelterioActivity mMelterioActivity;
    private OnSuccessListener mOnSuccessListener;
    private DeleteContract.DeleteActionListener mDeleteActionListener;

    public DefaultDeleteViewFragmentProxy(MelterioActivity activity) {
        mMelterioActivity = activity;
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public FragmentActivity getActivity() {
        return mMelterioActivity;
    }

    @Override
    public void showAreYouSureDialog(String resourcePath, String... resources) {
        // Only the first name in resources reaches the dialog, and an empty array throws here, so
        // callers must pass at least one name.
        ConfirmDeleteDialog confirmDeleteDialog = initConfirmDeleteDialog(resourcePath, resources[0]);
        confirmDeleteDialog.show(mMelterioActivity.getFragmentManager(), ConfirmDeleteDialog.class.getName());
    }

    @Override
    public void showActionProgress(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("PROGRESS_DIALOG_TITLE", title);

        // Each call replaces the held dialog, so hideProgressDialog only reaches the most recent
        // one. A show still pending would be a second show of that one dialog, so it is dropped.
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(bundle);
        // Because of the 500 ms delay, a delete that finishes quickly never flashes a dialog: a
        // hideActionProgress within that time removes the posted show before it runs.
        mShowActionProgressBarHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
                    }
                },
                500);
    }

    @Override
    public String getString(int resId) {
        return mMelterioActivity.getString(resId);
    }

    @Override
    public void hideActionProgress() {
        // The dialog is dismissed only once it is visible; a show still queued is cleared by the
        // next line instead.
        hideProgressDialog();
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null); // cancel progressUI before it is rendered
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData) {
        if (mMelterioActivity != null) {
            // Going through runOnUiThread means the activity's handler always runs on the UI
            // thread, whichever thread reports the error. When the caller is already on that
            // thread, it runs at once.
            mMelterioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMelterioActivity.handleServerException(errorCode, errorData);
                }
            });
        }
    }

    @Override
    public void showToastMessage(CustomToast toast) {
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public void onDeleteSucceed() {
        // With no listener set, a success report is dropped.
        if (mOnSuccessListener != null) {
            mOnSuccessListener.onSuccess();
        }
    }

    @Override
    public void setOnSuccessListener(OnSuccessListener onSuccessListener) {
        mOnSuccessListener = onSuccessListener;
    }

    @Override
    public void setActionListener(DeleteContract.DeleteActionListener deleteActionListener) {
        mDeleteActionListener = deleteActionListener;
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isVisible()) {
            mProgressDialog.dismiss();
        }
    }

    private ConfirmDeleteDialog initConfirmDeleteDialog(String resourcePath, String resource) {
        ConfirmDeleteDialog confirmDeleteDialog = new ConfirmDeleteDialog();
        confirmDeleteDialog.setDeleteActionListener(mDeleteActionListener);

        Bundle dialogArguments = new Bundle();
        dialogArguments.putString("RESOURCE_PATH", resourcePath);
        dialogArguments.putString("RESOURCE_NAME", resource);
        // The right button carries the cancel text and the left button the confirm text.
        dialogArguments.putInt("layoutId", R.layout.alert_dialog_with_header);
        dialogArguments.putBoolean("cacnelOnRightButton", true);
        dialogArguments.putString("alertTitle", getString(R.string.confirmDeleteHeader));
        dialogArguments.putString("rightButtonText", getString(R.string.alertDialogCancel));
        dialogArguments.putString("leftButtonText", getString(R.string.confirmDeleteButton));

        confirmDeleteDialog.setArguments(dialogArguments);

        return confirmDeleteDialog;
    }
}
