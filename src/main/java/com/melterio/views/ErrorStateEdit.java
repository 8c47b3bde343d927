package com.melterio.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The input field of the input dialogs; its text turns red while the dialog shows an error.
 */
public class ErrorStateEdit extends AppCompatEditText {

    public ErrorStateEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNormalColor = getCurrentTextColor();
    }

    public void setErrorState(boolean isError) {
        setTextColor(isError ? Color.RED : mNormalColor);
    }

    private final int mNormalColor;
}
