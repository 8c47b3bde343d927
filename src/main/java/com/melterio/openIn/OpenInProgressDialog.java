/*
 * Dialog fragment showing the icon, name, progress bar and detail text of one open-in download,
 * identified by the href in its arguments. After the activity is created it builds a presenter
 * from the MelterioActivity's Mapper and looks up its handler with OpenInFlowsUIHandler.getByHref.
 * onStart registers with that handler and onStop unregisters, so progress is pushed only while the
 * dialog is started. Cancelling stops the download through the handler, and the bar's percentage
 * is saved and restored across recreation.
 */
package com.melterio.openIn;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.kp.vbox.R;

public class OpenInProgressDialog extends DialogFragment {
    private static final String FILE_HREF = "fileHref";
    private static final String FILE_PROGRESS = "fileProgress";
    private ProgressBar mProgressBar;
    private String mFileHref;
    private TextView mFileNameTextView;
    private TextView mDetailTextView;
    private Mapper mMapper;
    private OpenInPresenter mPresenter;
    private ImageView mIcon;
    /**
     * Null when no handler was registered for the href at activity creation, for example after
     * recreation once the download has closed.
     */
    private OpenInFlowsUIHandler mOpenInFlowsUIHandler;

    public static OpenInProgressDialog newInstance(String fileHref) {
        OpenInProgressDialog f = new OpenInProgressDialog();
        Bundle args = new Bundle();
        args.putString(FILE_HREF, fileHref);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments, which persist across recreation, unlike the handler lookup.
        this.mFileHref = getArguments().getString(FILE_HREF);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = buildDialog();
        dialog.setContentView(R.layout.progress_dialog);

        // Zero on first creation; otherwise the saved percentage.
        int progress = 0;
        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt(FILE_PROGRESS);
        }
        mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressDialogProgressBar);
        mProgressBar.setProgress(progress);
        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.quota_progress));
        mFileNameTextView = (TextView) dialog.findViewById(R.id.progressDialogFileName);
        mDetailTextView = (TextView) dialog.findViewById(R.id.progressDialogDetail);
        mIcon = (ImageView) dialog.findViewById(R.id.progressDialogIcon);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelterioActivity activity = (MelterioActivity) getActivity();
        mMapper = activity.getMapper();
        mPresenter = new OpenInPresenter(activity, mMapper);

        // Found through the static map that startDownloadFile fills.
        mOpenInFlowsUIHandler = OpenInFlowsUIHandler.getByHref(mFileHref);


    }

    @Override
    public void onStart() {
        super.onStart();
        mFileNameTextView.setText(mPresenter.getName(mFileHref));
        // The detail text starts at 0 bytes even when the bar was restored, until the next
        // progress update arrives.
        mDetailTextView.setText(mPresenter.getDetail(0, mPresenter.getSize(mFileHref)));
        mIcon.setImageResource(mPresenter.getIcon(mFileHref));
        // Registers on every start so the handler can push progress and dismiss it. If the
        // download has already closed, the handler dismisses it immediately, or, once no handler
        // is registered for the href, the dialog dismisses itself.
        if (mOpenInFlowsUIHandler != null) {
            mOpenInFlowsUIHandler.setOpenInProgressDialog(this);
        } else {
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mOpenInFlowsUIHandler != null) {
            // Lets the handler drop its reference while the dialog is stopped.
            mOpenInFlowsUIHandler.removeOpenInProgressDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bar holds a percentage from 0 to 100, and that is what gets saved.
        int progress = mProgressBar.getProgress();
        outState.putInt(FILE_PROGRESS, progress);

    }

    @NonNull
    private Dialog buildDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both back and touch outside cancel, which runs the listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mOpenInFlowsUIHandler != null) {
                    // The handler closes the dialog, unregisters the href and cancels the
                    // transfer.
                    mOpenInFlowsUIHandler.stopDownloadFile(mFileHref);
                }
                OpenInProgressDialog.this.dismiss();
            }
        });
        return dialog;
    }


    /**
     * May be called off the UI thread, so the update is posted to it; a detached fragment is
     * skipped.
     */
    public void onProgress(final Long maxProgress, final Long progress) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With 300 of 1200 bytes, 300 * 100f / 1200 = 25, so the bar shows 25.
                int percentage = (int) (progress * 100f / maxProgress);
                mProgressBar.setProgress(percentage);
                mDetailTextView.setText(mPresenter.getDetail(progress, maxProgress));
            }
        });

    }
}
