package com.melterio.views;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.kp.vbox.R;

/**
 * Toast using the file_browser_toast layout, stretched along the bottom edge. It can carry a
 * clickable action text.
 */
public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    /**
     * Toast shown with the file browser toast layout
     *
     * @param context     current context
     * @param message     text or result message
     */
    public CustomToast(Context context, String message, int duration) {
        super(context);
        setDuration(duration);
        // Without an action the button is hidden, so the empty text and null listener are never
        // used.
        setCustomToastView(context, message, false, "", null);
    }

    /**
     * Custom Toast contain an action
     *
     * @param context           current context
     * @param message           text or result message
     * @param actionButtonText  button of toast
     * @param onClickListener   action on click
     * @param displayActionText hide or display button
     */
    public CustomToast(Context context, String message, int duration, String actionButtonText, View.OnClickListener onClickListener, boolean displayActionText) {
        super(context);
        setDuration(duration);
        setCustomToastView(context, message, displayActionText, actionButtonText, onClickListener);
    }

    /**
     * Set view of toast
     *
     * @param context           current context
     * @param message           text or result message
     * @param displayActionText hide or display button
     * @param actionButtonText  button of toast
     * @param onClickListener   action on click
     */
    private void setCustomToastView(Context context, String message, boolean displayActionText, String actionButtonText, View.OnClickListener onClickListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // context must be an Activity, or this cast fails. If the activity has a fileBrowserToast
        // view, the layout is attached to it and that view is returned as toastView. Otherwise the
        // unattached layout root is returned.
        ViewGroup rootView = (ViewGroup) ((Activity) context).findViewById(R.id.fileBrowserToast);

        // Create the view
        View toastView = inflater.inflate(R.layout.file_browser_toast, rootView);
        TextView toastMessage = (TextView) toastView.findViewById(R.id.fileBrowserToastMessage);
        TextView toastButton = (TextView) toastView.findViewById(R.id.fileBrowserToastButton);

        // Text and buttons state
        toastMessage.setText(message);
        if (displayActionText) {
            toastButton.setText(actionButtonText);
            toastButton.setVisibility(View.VISIBLE);
            toastButton.setOnClickListener(onClickListener);
        } else {
            toastButton.setVisibility(View.GONE);
        }

        setView(toastView);
        // FILL_HORIZONTAL spans the full width. Both offsets are 0, so the toast sits flush at the
        // bottom.
        setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }
}
