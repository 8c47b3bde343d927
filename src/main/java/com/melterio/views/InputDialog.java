/*
 * Base for dialogs that take one line of text, with an input field, an optional error message and
 * a confirm button on the right. The confirm button starts disabled, and a TextWatcher sets its
 * enabled state again after every edit through okButtonStatus, which subclasses may override. An
 * error passed under ERROR_MSG is shown at the start and cleared once the user actually changes
 * the text.
 */
package com.melterio.views;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kp.vbox.R;

public class InputDialog extends MelterioAlertDialog {

    protected ErrorStateEdit mInputText;
    protected TextView mErrorTextView;

    public final static String ERROR_MSG = "errorMsg";
    protected boolean mIgnoreTextChange = false;
    protected String mTextBeforeChange;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the keyboard open as soon as the dialog shows, so the user can type at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInputText = (ErrorStateEdit) mDialogView.findViewById(R.id.inputText);
        ((Button) mDialogView.findViewById(R.id.alertRightButton)).setEnabled(false);
        mInputText.addTextChangedListener(getInputTextWatcher());

        mErrorTextView = (TextView) mDialogView.findViewById(R.id.errorMsg);

        if (null != mErrorTextView) {
            String errMsg = getArguments().getString(ERROR_MSG);
            if (null != errMsg) {
                mErrorTextView.setText(errMsg);

                mErrorTextView.setVisibility(View.VISIBLE);
                mInputText.setErrorState(true);
            }
        }

        return mDialogView;
    }

    /**
     * By default any non-empty text enables the button. For example, typing "a" gives length 1 and
     * enables it, and deleting it gives 0 and disables it again.
     */
    protected boolean okButtonStatus(Editable s){
        return  (s.length() > 0);
    }
    @NonNull
    private TextWatcher getInputTextWatcher() {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // The error is cleared only when the text really differs from the text captured in
                // beforeTextChanged and the change was not flagged to be ignored.
                if ((!mTextBeforeChange.equals(s.toString())) && (!mIgnoreTextChange)) {
                    // A layout without the error message view has none to hide.
                    if (null != mErrorTextView) {
                        mErrorTextView.setVisibility(View.GONE);
                    }
                    mInputText.setErrorState(false);
                }

                // The flag covers a single change, because it is reset after every edit. Setting
                // it before changing the text in code keeps the error shown through that one
                // change only.
                mIgnoreTextChange = false;

                ((Button) mDialogView.findViewById(R.id.alertRightButton)).setEnabled(okButtonStatus(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mTextBeforeChange = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };
    }

    protected EditText getInputTextView() {
        return mInputText;
    }
}
