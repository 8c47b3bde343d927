/*
 * Forwards each CopyViewFragmentProxy call to one MelterioActivity and adds a delayed progress
 * dialog. showActionProgress builds a dialog and posts its display to the main thread 500 ms
 * later. hideActionProgress dismisses a visible dialog and drops the pending post, so an action
 * that ends sooner never shows it. Errors reach the activity on the UI thread, so callers on
 * worker threads can report them.
 */
package com.melterio.fileBrowser.copy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.melterio.basic.EpicException;
import com.melterio.core.MelterioActivity;
import com.melterio.views.CustomToast;
import com.melterio.views.ProgressDialog;

/**
 * CopyViewFragmentProxy for a screen without the file browser fragment (search). The folder
 * picker's result comes back to the activity, which rebuilds the handler from the result extras.
 */
public class DefaultCopyViewFragmentProxy implements CopyViewFragmentProxy {

    /**
     * The activity receives the folder picker's result under this code.
     */
    private static final int FOLDER_BROWSER_REQUEST_CODE = 1;

    public DefaultCopyViewFragmentProxy(MelterioActivity activity) {
        mMelterioActivity = activity;
        // Bound to the main looper, so the delayed show runs on the UI thread whatever thread
        // called showActionProgress.
        mShowActionProgressBarHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setOnFolderChooseHandler(CopyContract.OnFolderChooseHandler onFolderChooseHandler) {
        // Nothing to keep: the host activity rebuilds the handler from the picker's result extras.
    }

    @Override
    public FragmentActivity getActivity() {
        return mMelterioActivity;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mMelterioActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public int getFolderBrowserRequestCode() {
        return FOLDER_BROWSER_REQUEST_CODE;
    }

    @Override
    public void showActionProgress(String progressTitle) {
        Bundle bundle = new Bundle();
        // The title travels as a fragment argument under the PROGRESS_DIALOG_TITLE key.
        bundle.putString("PROGRESS_DIALOG_TITLE", progressTitle);
        // Each call makes a fresh dialog and replaces the field, so hideActionProgress only
        // reaches the most recent one.
        mProgressDialog = new ProgressDialog();
        mProgressDialog.setArguments(bundle);
        // Shown only when the action still runs after 500 ms.
        mShowActionProgressBarHandler.postDelayed(new Runnable() {
            public void run() {
                mProgressDialog.show(mMelterioActivity.getFragmentManager(), ProgressDialog.class.getName());
            }
        }, 500);
    }

    @Override
    public String getString(int resId) {
        return mMelterioActivity.getString(resId);
    }

    @Override
    public void hideActionProgress() {
        // The isVisible check skips a dialog whose delayed show has not run yet, for example when
        // the action ends after 200 ms.
        if (mProgressDialog != null && mProgressDialog.isVisible()) {
            mProgressDialog.dismiss();
        }
        // Clearing the handler's queue cancels a show still waiting out its 500 ms, so a short
        // action never displays the dialog.
        mShowActionProgressBarHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData) {
        // Posted to the UI thread so a caller on a worker thread can report an error, while the
        // activity's handler always runs on the UI thread.
        mMelterioActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMelterioActivity.handleServerException(errorCode, errorData);
            }
        });
    }

    @Override
    public Context getContext() {
        return mMelterioActivity;
    }

    @Override
    public void showToastMessage(CustomToast toast) {
        mMelterioActivity.showToastMessage(toast);
    }

    @Override
    public Resources getResources() {
        return mMelterioActivity.getResources();
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return mMelterioActivity.getSupportFragmentManager();
    }

    private final MelterioActivity mMelterioActivity;
    private final Handler mShowActionProgressBarHandler;
    private ProgressDialog mProgressDialog;
}
