/*
 * Bottom sheet offering three creation actions: new folder, file upload and camera capture. Each
 * click closes the sheet and then forwards the choice to the listener set through
 * setCreateNewActionsListener. The listener is called on every click without a null check, so it
 * must be set before the sheet can be clicked.
 */
package com.melterio.fileBrowser.createNew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melterio.views.BottomDialog;
import com.kp.vbox.R;

public class CreateNewDialog extends BottomDialog {

    /**
     * Receives the chosen action. It is held by reference and replaced by each setter call.
     */
    private CreateNewContract.CreateNewActionsListener mCreateNewActionsListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Click handlers are wired onto the view from getContentView before the superclass builds
        // the view that onCreateView returns.
        View contentView = getContentView();

        contentView.findViewById(R.id.createFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mCreateNewActionsListener.createNewFolderClick();
            }
        });

        contentView.findViewById(R.id.createUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mCreateNewActionsListener.uploadFileClick();
            }
        });

        contentView.findViewById(R.id.createFromCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mCreateNewActionsListener.fromCameraClick();
            }
        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setCreateNewActionsListener(CreateNewContract.CreateNewActionsListener listener) {
        mCreateNewActionsListener = listener;
    }
}
