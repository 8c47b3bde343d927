/*
 * Asks the user to confirm deleting one resource, whose name and path come from the arguments, and
 * reuses the base alert dialog's layout and button wiring. After the base class inflates the view,
 * the title, the HTML message and both buttons are set again here. Delete dismisses and then hands
 * the path and name to the delete listener, while Cancel only dismisses.
 */
package com.melterio.views;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melterio.fileBrowser.delete.DeleteContract;
import com.kp.vbox.R;

public class ConfirmDeleteDialog extends MelterioAlertDialog {
    private DeleteContract.DeleteActionListener mDeleteActionListener;

    public static final String RESOURCE_NAME = "RESOURCE_NAME";
    public static final String RESOURCE_PATH = "RESOURCE_PATH";

    private String mResourceName;
    private String mResourcePath;

    public void setDeleteActionListener(DeleteContract.DeleteActionListener deleteActionListener) {
        mDeleteActionListener = deleteActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both values are read once here and later passed unchanged to the listener when Delete is
        // clicked.
        mResourcePath = getArguments().getString(RESOURCE_PATH);
        mResourceName = getArguments().getString(RESOURCE_NAME);
        // confirmDeleteMsg needs one placeholder for the name. The result is parsed as HTML, so
        // the template may carry markup, and the name is escaped to show as it is written.
        String deleteQuestion = String.format(getString(R.string.confirmDeleteMsg), TextUtils.htmlEncode(mResourceName));
        TextView tvAlertTitle = mDialogView.findViewById(R.id.alertTitle);
        TextView tvAlertMessage = mDialogView.findViewById(R.id.alertMessage);
        tvAlertTitle.setText(getString(R.string.confirmDeleteHeader));
        tvAlertTitle.setVisibility(View.VISIBLE);
        tvAlertMessage.setText(Html.fromHtml(deleteQuestion));

        // The left button becomes Delete, and its listener replaces the one the base class
        // attached to it.
        Button btDelete = mDialogView.findViewById(R.id.alertLeftButton);
        btDelete.setText(getString(R.string.confirmDeleteButton));
        btDelete.setEnabled(true);
        btDelete.setVisibility(View.VISIBLE);
        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying. The listener is not checked for null, so
                // setDeleteActionListener must be called before the user can click.
                dismiss();
                mDeleteActionListener.onConfirmDeleteClick(mResourcePath, mResourceName);
            }
        });

        // The right button stays a plain cancel, and it is wired again here so it dismisses
        // whichever way the base class arranged the buttons.
        Button btCancel = mDialogView.findViewById(R.id.alertRightButton);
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
