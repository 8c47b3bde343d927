/*
 * Asks the user to confirm a rename before it is carried out. onCreateView copies the resource
 * path, name, parent path and new name from the arguments into fields and shows the message as
 * HTML. The Rename button later hands those fields to doRename, while Cancel only dismisses.
 * setRenameActionListener must be called before Rename is clicked.
 */
package com.melterio.views;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melterio.fileBrowser.rename.RenameContract;
import com.kp.vbox.R;

/**
 * MelterioAlertDialog for displaying rename consent message.
 *
 */
public class RenameConsentDialog extends MelterioAlertDialog {
    /**
     * The RESOURCE_* keys have the same literal values as RenameDialog's keys of the same names.
     */
    public final static String RENAME_CONSENT_MESSAGE = "RENAME_CONSENT_MESSAGE";
    public final static String RESOURCE_PARENT_PATH = "RESOURCE_PARENT_PATH";
    public final static String RESOURCE_NAME = "RESOURCE_NAME";
    public final static String RESOURCE_PATH = "RESOURCE_PATH";
    public final static String NEW_RESOURCE_NAME = "NEW_RESOURCE_NAME";
    /**
     * Filled in onCreateView and read only when the Rename button is clicked.
     */
    private String mParentHref, mResourcePath, mResourceName, mNewResourceName;

    private RenameContract.RenameActionListener mRenameActionListener;

    public void setRenameActionListener(RenameContract.RenameActionListener renameActionListener) {
        mRenameActionListener = renameActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mParentHref = getArguments().getString(RESOURCE_PARENT_PATH);
        mResourcePath = getArguments().getString(RESOURCE_PATH);
        mResourceName = getArguments().getString(RESOURCE_NAME);
        mNewResourceName = getArguments().getString(NEW_RESOURCE_NAME);
        String message = getArguments().getString(RENAME_CONSENT_MESSAGE);

        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);
        tvTitle.setText(getString(R.string.areYouSure));
        tvTitle.setVisibility(View.VISIBLE);
        // The message is parsed as HTML, so markup in the argument is rendered as formatting
        // rather than shown as text.
        tvMessage.setText(Html.fromHtml(message));

        Button renameButton = (Button) mDialogView.findViewById(R.id.alertLeftButton);
        renameButton.setText(getString(R.string.alertDialogRename));
        renameButton.setEnabled(true);
        renameButton.setVisibility(View.VISIBLE);

        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenameConsentDialog.this.dismiss();
                // The argument order here is path, name, parent, new name, which differs from the
                // field declaration order.
                mRenameActionListener.doRename(mResourcePath, mResourceName, mParentHref, mNewResourceName);
            }
        });

        Button cancelButton = (Button) mDialogView.findViewById(R.id.alertRightButton);
        cancelButton.setText(getString(R.string.alertDialogCancel));
        cancelButton.setVisibility(View.VISIBLE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenameConsentDialog.this.dismiss();
            }
        });

        return mDialogView;
    }
}
