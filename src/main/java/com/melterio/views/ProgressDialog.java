/*
 * Non-cancelable dialog fragment, without a title bar, that shows a message from its arguments
 * above a progress layout while background work runs. Because setCancelable(false) blocks the back
 * key and outside touches, the code that shows it must also dismiss it.
 */
package com.melterio.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.kp.vbox.R;

public class ProgressDialog extends DialogFragment {
    protected View mDialogView;

    public static final String PROGRESS_DIALOG_TITLE = "PROGRESS_DIALOG_TITLE";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDialogView = inflater.inflate(R.layout.background_task_progress_dialog, null);
        setCancelable(false);

        // When the key is absent the message is null, and TextView shows null as empty text.
        String message = getArguments().getString(PROGRESS_DIALOG_TITLE);
        TextView tvMessage = (TextView)mDialogView.findViewById(R.id.backgroundTaskProgressMessage);
        tvMessage.setText(message);
        return mDialogView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the new dialog before any content is set, which
        // requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
