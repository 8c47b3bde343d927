/*
 * Lists what the delete flow needs from its host: a confirmation dialog for a path and its
 * resources, progress, strings, toasts and error handling. It also covers the success step and the
 * listeners the host is given.
 */
package com.melterio.fileBrowser.delete;

import android.support.v4.app.FragmentActivity;

import com.melterio.basic.EpicException;
import com.melterio.views.CustomToast;

/**
 * What the delete screens need of the fragment or activity that hosts them.
 */
public interface DeleteViewFragmentProxy {

    /**
     * A callback without arguments, registered through setOnSuccessListener.
     */
    interface OnSuccessListener {
        void onSuccess();
    }

    FragmentActivity getActivity();

    void showAreYouSureDialog(String resourcePath, String... resources);

    void showActionProgress(String title);

    String getString(int resId);

    void hideActionProgress();

    void handleException(EpicException.EpicErrorCode errorCode, String errorData);

    void showToastMessage(CustomToast toast);

    void onDeleteSucceed();

    void setOnSuccessListener(OnSuccessListener onSuccessListener);

    void setActionListener(DeleteContract.DeleteActionListener deleteActionListener);
}
