/*
 * Text-entry dialog for renaming a file or folder, built on InputDialog. onCreateView reads the
 * resource details and an optional error message from the arguments and prefills the current name
 * with part or all of it selected. On every edit a text watcher revalidates the name. An invalid
 * name shows the error, disables OK and detaches the keyboard Done handler; a valid one hides the
 * error, sets OK from okButtonStatus and reattaches the handler. OK and Done both reach
 * onDoneHandler, which dismisses the dialog and hands everything to doSoftRename.
 */
package com.melterio.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.melterio.fileBrowser.rename.RenameContract;
import com.kp.vbox.R;

/**
 * Input dialog for renaming folder/file.
 * Text watcher behaviour (triggered on change):
 *      1. Verifies input.
 *      2. Presents error message accordingly.
 *      3. De/activate the OK button.
 *
 */
public class RenameDialog extends InputDialog {
    public final static String RESOURCE_PARENT_PATH = "RESOURCE_PARENT_PATH";
    public final static String RESOURCE_IS_FOLDER = "RESOURCE_IS_FOLDER";
    public final static String RESOURCE_NAME = "RESOURCE_NAME";
    public final static String RESOURCE_PATH = "RESOURCE_PATH";
    public final static String RESOURCE_EXTENSION = "RESOURCE_EXTENSION";

    private RenameContract.RenameActionListener mRenameActionListener;
    private String mResourcePath, mResourceName, mParentHref,mResourceExtension;
    private boolean mResourceIsFolder;

    public void setRenameActionListener(RenameContract.RenameActionListener renameActionListener) {
        this.mRenameActionListener = renameActionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.mParentHref = getArguments().getString(RESOURCE_PARENT_PATH);
        this.mResourcePath = getArguments().getString(RESOURCE_PATH);
        this.mResourceName = getArguments().getString(RESOURCE_NAME);
        this.mResourceExtension = getArguments().getString(RESOURCE_EXTENSION);
        this.mResourceIsFolder = getArguments().getBoolean(RESOURCE_IS_FOLDER);
        // Read with a literal key that is not among the constants; when absent it is null and
        // setErrorMsg leaves the error view untouched.
        String errMsg = getArguments().getString("errorMsg", null);

        // mResourceName must be non-null, since its length drives the selection below.
        mInputText.setText(mResourceName);

        // In folder rename mode select the whole name.
        if (mResourceIsFolder) {
            mInputText.setSelection(0,mResourceName.length());
        } else {
            // Selects the file name without extension.
            int extensionIndex = mResourceName.lastIndexOf(".");

            if (extensionIndex < 0) {
                mInputText.setSelection(0, mResourceName.length());
            } else {
                mInputText.setSelection(0, extensionIndex);
            }
        }

        setErrorMsg(errMsg);
        // The watcher is attached after setText, so the prefill is not validated. An error shown
        // from errMsg stays until the first edit, which then hides it or replaces it with the
        // invalid-name text.
        mInputText.addTextChangedListener(getInputTextWatcher());
        // The Done handler starts attached even though the prefilled name was never validated.
        mInputText.setOnEditorActionListener(getKeyboardDoneHandler());
        return mDialogView;
    }

    private void setErrorMsg(String errMsg) {
        if (errMsg != null) {
            mErrorTextView.setText(errMsg);
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the folder-name check in NewFolderInputDialog, a name made only of spaces passes
     * here. For example, "   " is accepted and "a:b" is rejected. It is protected, so subclasses
     * can override it.
     */
    protected boolean validate(final String s) {
        return (
                s.length() != 0 &&
                !s.matches(".*[\\\\/:?*<>\"|].*"));
    }

    @NonNull
    private TextWatcher getInputTextWatcher() {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!validate(s.toString())) {
                    mErrorTextView.setText(getActivity().getResources().getText(R.string.invalidFileName));
                    mErrorTextView.setVisibility(View.VISIBLE);
                    mInputText.setErrorState(true);
                    // Disable the 'OK' button while the input is invalid
                    Button okButton = (Button) mDialogView.findViewById(R.id.alertRightButton);
                    okButton.setEnabled(false);
                    // The Done handler does not validate, so detaching it is what stops the
                    // keyboard from submitting an invalid name.
                    disableKeyboardActionDone();
                } else {
                    mInputText.setErrorState(false);
                    mErrorTextView.setVisibility(View.GONE);

                    Button okButton = (Button) mDialogView.findViewById(R.id.alertRightButton);
                    // A valid name enables OK only if the inherited okButtonStatus also agrees.
                    okButton.setEnabled(okButtonStatus(s));
                    // A fresh handler instance is registered on every valid edit, replacing the
                    // previous one.
                    enableKeyboardActionDone();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
    }

    @Override
    public View.OnClickListener getButtonClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneHandler(RenameDialog.this);
            }
        };
    }

    /**
     * Disables the keyboard done action.
     */
    private void disableKeyboardActionDone() {
        setKeyboardActionDone(false);
    }

    /**
     * Re-enables the keyboard done action.
     */
    private void enableKeyboardActionDone() {
        setKeyboardActionDone(true);
    }

    /**
     * @param isEnabled - Marked true to register action done event handler
     */
    private void setKeyboardActionDone(boolean isEnabled) {
        if (isEnabled) {
            mInputText.setOnEditorActionListener(getKeyboardDoneHandler());
        } else {
            // Passing null removes the listener, so Done falls back to the editor's default
            // handling.
            mInputText.setOnEditorActionListener(null);
        }
    }

    private TextView.OnEditorActionListener getKeyboardDoneHandler() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDoneHandler(RenameDialog.this);
                }
                // Returns false even after submitting, so the editor's default Done handling still
                // runs.
                return false;
            }
        };
    }

    private void onDoneHandler(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
        String newResourceName = getInputTextView().getText().toString();
        // Throws if no listener was set. Besides the new text, it passes on the original name,
        // extension, folder flag and parent path taken from the arguments.
        mRenameActionListener.doSoftRename(mResourcePath, mResourceName, mResourceExtension,
                mResourceIsFolder, mParentHref, newResourceName);
    }
}
