/*
 * Turns delete events into UI calls on a DeleteViewFragmentProxy. It supplies localized progress
 * text and, when a delete finishes, builds the result message, signals success and hides progress.
 * Every method delegates to the proxy, string lookup included.
 */
package com.melterio.fileBrowser.delete;

import android.view.View;
import android.widget.Toast;

import com.melterio.basic.EpicException;
import com.melterio.basic.StringUtils;
import com.melterio.views.CustomToast;
import com.kp.vbox.R;

public class DeleteViewHandler implements DeleteContract.ViewHandler {
    private DeleteViewFragmentProxy mFragment;

    public DeleteViewHandler(DeleteViewFragmentProxy fragment) {
        mFragment = fragment;
    }

    @Override
    public void showAreYouSureDialog(String resourcePath, final String[] resources) {
        mFragment.showAreYouSureDialog(resourcePath, resources);
    }

    @Override
    public void showDeleteProgress() {
        mFragment.showActionProgress(mFragment.getString(R.string.deleteProgress));
    }

    @Override
    public void onDeleteComplete(int numberOfFilesDeleted, String lastFileDeleted) {
        String message;
        // The count picks the message. A count of 3 gives the plural template formatted with 3. A
        // count of 1 names the file, shortened by naiveEllipsize(lastFileDeleted, 30, 10). A count
        // of 0 or less uses the failure template with the full name and skips onDeleteSucceed.
        if (numberOfFilesDeleted > 1) {
            String template = getString(R.string.deleteMultipleItems);
            message = String.format(template, numberOfFilesDeleted);
            mFragment.onDeleteSucceed();
        } else if (numberOfFilesDeleted > 0) {
            String template = getString(R.string.deleteSingleItem);
            String shortFileName = StringUtils.naiveEllipsize(lastFileDeleted, 30, 10);
            message = String.format(template, getString(R.string.item), shortFileName);
            mFragment.onDeleteSucceed();
        } else {
            String template = getString(R.string.deleteFailedTitle);
            message = String.format(template, getString(R.string.item), lastFileDeleted);
        }
        // The toast is shown for every outcome, failure included, with an undo button whose click
        // does nothing.
        CustomToast undo_toast = new CustomToast(mFragment.getActivity(), message, Toast.LENGTH_LONG,
                getString(R.string.undoActionButton), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // UNDO not currently supported
            }
        }, false);
        mFragment.showToastMessage(undo_toast);
        // Progress is hidden last, after the toast has been handed to the proxy.
        hideActionProgress();
    }

    @Override
    public void hideActionProgress() {
        mFragment.hideActionProgress();
    }

    @Override
    public void handleException(final EpicException.EpicErrorCode errorCode, final String errorData) {
        mFragment.handleException(errorCode,errorData);
    }

    private String getString(int resId) {
        return mFragment.getString(resId);
    }
}
