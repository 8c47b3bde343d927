package com.melterio.views;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.kp.vbox.R;

/**
 * Snackbar in app colours. It is anchored to the file browser coordinator when one exists,
 * otherwise to the activity's content view.
 */
public class CustomSnackBar {

    private Snackbar mSnackbar;
    private Activity mActivity;

    /**
     * Set SnackBar to be visible
     */
    public void show() {
        // Styling is applied on each show call, not in the constructor.
        mSnackbar.setActionTextColor(mActivity.getResources().getColor(R.color.mainColor));
        View sbView = mSnackbar.getView();
        sbView.setBackgroundColor(mActivity.getResources().getColor(R.color.navigationBackgroundColor));

        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        // Sized in sp, so the text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Raw pixels, in left, top, right, bottom order.
        sbView.setPadding(25, 20, 24, 20);
        mSnackbar.show();
    }

    /**
     * Dismiss this SnackBar
     */
    public void dismiss(){
        mSnackbar.dismiss();
    }

    /**
     * @param activity context of file browser
     * @param text text to display
     * @param duration of snackbar configured in Snackbar.{@link Snackbar}
     */
    public CustomSnackBar(Activity activity, String text, int duration) {
        mActivity = activity;
        View rootCoordinator = mActivity.findViewById(R.id.FileBrowserCoordinator);
        // Fallback for activities without the coordinator, so Snackbar.make always gets a view.
        if (rootCoordinator == null) {
            rootCoordinator = mActivity.findViewById(android.R.id.content);
        }

        mSnackbar = Snackbar.make(rootCoordinator, text, duration);
    }

    /**
     * @param text to display on button
     * @param listener action listener
     */

    public void setAction(String text , View.OnClickListener listener ){
        if(mSnackbar == null){
            throw new ExceptionInInitializerError();
        }

        mSnackbar.setAction(text,listener);
    }
}
