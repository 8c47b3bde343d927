/*
 * A dialog fragment configured entirely through its argument bundle: title, message, button texts,
 * which side cancels, and an optional layout id. newInstance and setupDialog fill the bundle.
 * onCreateView then picks a layout, fills the views, and wires one button to dismiss and the other
 * to getButtonClickHandler, which a subclass can override to give the action. ConfirmDeleteDialog
 * and InputDialog call this onCreateView first and then restyle mDialogView.
 */
package com.melterio.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kp.vbox.R;

public class MelterioAlertDialog extends DialogFragment {
    protected View mDialogView;
    private String mTitle, mMessage;
    protected Boolean mCancelOnRightButton;
    protected String mRightButtonText;

    public final static String ALERT_TITLE = "alertTitle";
    public final static String ALERT_MESSAGE = "alertMessage";
    public final static String CANCEL_ON_RIGHT_BUTTON = "cacnelOnRightButton";
    public final static String RIGHT_BUTTON_TEXT = "rightButtonText";
    public static final String LEFT_BUTTON_TEXT = "leftButtonText";
    public static final String LAYOUT_ID = "layoutId";

    public static MelterioAlertDialog newInstance(String title, String message, String rightButtonText, String leftButtonText) {
        MelterioAlertDialog dialogFragment = new MelterioAlertDialog();
        setupDialog(title, message, rightButtonText, leftButtonText, dialogFragment);
        return dialogFragment;
    }

    /**
     * Writes only the title, the message and the two button texts. CANCEL_ON_RIGHT_BUTTON and
     * LAYOUT_ID are left unset, so onCreateView uses their defaults.
     */
    public static void setupDialog(String title, String message, String rightButtonText, String leftButtonText, MelterioAlertDialog dialogFragment) {
        Bundle args = new Bundle();
        args.putString(ALERT_TITLE, title);
        args.putString(ALERT_MESSAGE, message);
        args.putString(RIGHT_BUTTON_TEXT, rightButtonText);
        args.putString(LEFT_BUTTON_TEXT, leftButtonText);
        dialogFragment.setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = getArguments().getString(ALERT_TITLE, null);
        // A LAYOUT_ID argument takes priority, and -1 means it is absent. In that case the title
        // decides: a title such as "Delete" picks the layout with a header, and a null title picks
        // the one without.
        int layoutId = getArguments().getInt(LAYOUT_ID, -1);
        if (-1 == layoutId) {
            if (mTitle != null)
                layoutId = R.layout.alert_dialog_with_header;
            else
                layoutId = R.layout.alert_dialog_no_header;
        }

        mDialogView = inflater.inflate(layoutId, container);
        mMessage = getArguments().getString(ALERT_MESSAGE);

        // Defaults to true when absent, which puts cancel on the right button and the action on
        // the left.
        mCancelOnRightButton = getArguments().getBoolean(CANCEL_ON_RIGHT_BUTTON, true);
        mRightButtonText = getArguments().getString(RIGHT_BUTTON_TEXT);

        String leftButtonText = getArguments().getString(LEFT_BUTTON_TEXT, null);

        // Window features have to be requested before the dialog receives its content, so this is
        // done while the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (null != mTitle) {
            TextView titleView = (TextView) mDialogView.findViewById(R.id.alertTitle);
            titleView.setText(mTitle);
        }

        // A layout may lack a message view, so the lookup is checked for null before it is used.
        TextView msgView = (TextView) mDialogView.findViewById(R.id.alertMessage);

        if (null != msgView)
            msgView.setText(mMessage);

        Button btCancel;
        Button btAction;

        if (mCancelOnRightButton) {
            btCancel = (Button) mDialogView.findViewById(R.id.alertRightButton);
            btAction = (Button) mDialogView.findViewById(R.id.alertLeftButton);
        } else {
            btCancel = (Button) mDialogView.findViewById(R.id.alertLeftButton);
            btAction = (Button) mDialogView.findViewById(R.id.alertRightButton);
        }

        ((Button) mDialogView.findViewById(R.id.alertRightButton)).setText(mRightButtonText);
        // The right button always gets its text, even when that text is null. The left button is
        // hidden when it has no text, and with the default order that hides the action button.
        if (null != leftButtonText) {
            ((Button) mDialogView.findViewById(R.id.alertLeftButton)).setText(leftButtonText);
        } else {
            mDialogView.findViewById(R.id.alertLeftButton).setVisibility(View.GONE);
        }

        // The action button's behaviour comes from getButtonClickHandler, which by default only
        // dismisses the dialog.
        btAction.setOnClickListener(getButtonClickHandler());

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mDialogView;
    }

    @NonNull
    public View.OnClickListener getButtonClickHandler() {
        final DialogFragment dialog = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
    }
}
