/*
 * Shows a bottom sheet whose content is inflated from the layout resource id stored in the
 * arguments under LAYOUT_ID, and sets the sheet fully expanded each time it appears. The inflated
 * view is kept so subclasses and callers can fill it in through getContentView.
 */
package com.melterio.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

public class BottomDialog extends BottomSheetDialogFragment {

    public static final String LAYOUT_ID = "layoutId";

    private View mContentView;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        int layoutId = getArguments().getInt(LAYOUT_ID);
        mContentView = View.inflate(getContext(), layoutId, null);
        dialog.setContentView(mContentView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The parent of the content view is the sheet container that holds the
                // BottomSheetBehavior, so expanding that behavior expands the whole sheet.
                View bottomSheet = (View) mContentView.getParent();
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    public View getContentView() {
        return mContentView;
    }
}
