/*
 * Asks the user to confirm removing all files, reusing the base alert dialog's layout and then
 * replacing its title, message and buttons. Unlike the single-item confirm dialog, Remove sits on
 * the right button and Cancel on the left. Remove dismisses and then calls the delete listener
 * without naming any resource.
 */
package com.melterio.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melterio.fileBrowser.delete.DeleteContract;
import com.kp.vbox.R;

public class DeleteOfflineFilesDialog extends MelterioAlertDialog {
    private DeleteContract.DeleteActionListener mDeleteActionListener;

    public void setDeleteActionListener(DeleteContract.DeleteActionListener deleteAllActionListener) {
        mDeleteActionListener = deleteAllActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TextView tvAlertTitle = mDialogView.findViewById(R.id.alertTitle);
        TextView tvAlertMessage = mDialogView.findViewById(R.id.alertMessage);
        tvAlertTitle.setText(getString(R.string.areYouSure));
        tvAlertTitle.setVisibility(View.VISIBLE);
        // The message is a fixed string resource, and this class reads no arguments of its own.
        tvAlertMessage.setText(getString(R.string.deleteAllFilesMessage));

        Button btRemove = mDialogView.findViewById(R.id.alertRightButton);
        btRemove.setText(getString(R.string.remove));
        btRemove.setEnabled(true);
        btRemove.setVisibility(View.VISIBLE);
        btRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Path and name are both passed as empty strings. The listener must be set
                // beforehand, because it is not checked for null.
                mDeleteActionListener.onItemDeleteClick("", "");
            }
        });

        Button btCancel = mDialogView.findViewById(R.id.alertLeftButton);
        btCancel.setText(getString(R.string.alertDialogCancel));
        btCancel.setVisibility(View.VISIBLE);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mDialogView;
    }
}
