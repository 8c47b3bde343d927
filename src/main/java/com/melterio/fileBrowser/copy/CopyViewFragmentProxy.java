/*
 * Declares what the copy and move flow needs from its host. The host starts the folder picker for
 * a result under its own request code, registers the handler for the chosen folder, shows and
 * hides action progress, and gives access to strings, resources, toasts, fragment managers and
 * error handling. Each implementation decides whether it keeps the registered handler.
 */
package com.melterio.fileBrowser.copy;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.melterio.basic.EpicException;
import com.melterio.views.CustomToast;

/**
 * What the copy and move screens need of the fragment or activity that hosts them.
 */
public interface CopyViewFragmentProxy {
    void setOnFolderChooseHandler(CopyContract.OnFolderChooseHandler onFolderChooseHandler);

    FragmentActivity getActivity();

    void startActivityForResult(Intent intent, int requestCode);

    int getFolderBrowserRequestCode();

    void showActionProgress(String progressTitle);

    String getString(int resId);

    void hideActionProgress();

    void handleException(EpicException.EpicErrorCode errorCode, String errorData);

    Context getContext();

    void showToastMessage(CustomToast toast);

    Resources getResources();

    FragmentManager getSupportFragmentManager();
}
