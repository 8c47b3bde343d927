/*
 * Shows a text-entry dialog, built on InputDialog, that collects a name for a new folder under a
 * parent folder taken from the fragment arguments. onCreateView prefills the field, then attaches
 * a text watcher and a keyboard Done handler. On every edit the watcher rechecks the name, and a
 * failing name shows the error text and disables and greys the OK button. The OK button and a
 * valid keyboard Done both end in onDoneHandler, which dismisses the dialog and passes the parent
 * folder and typed name to the listener. setCreateNewActionsListener must therefore be called
 * before either can fire.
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

import com.melterio.fileBrowser.createNew.CreateNewContract;
import com.kp.vbox.R;

/**
 * Input dialog for creating a new folder.
 * Text watcher behaviour (triggered on change):
 *      1. Verifies input.
 *      2. Presents error message accordingly.
 *      3. De/activate the OK button.
 *
 */
public class NewFolderInputDialog extends InputDialog {
    /**
     * Argument keys read in onCreateView; callers must store their values under these constants,
     * because the bundle is looked up by these exact literals.
     */
    public static final String ARG_PARENT_FOLDER= "paretnFolder";
    public static final String ARG_LAST_FOLDER_NAME = "lastFolderName";

    private String mParentFolder;
    private CreateNewContract.CreateNewActionsListener mCreateNewActionsListener;

    public void setCreateNewActionsListener(CreateNewContract.CreateNewActionsListener createNewActionsListener) {
        mCreateNewActionsListener = createNewActionsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Both arguments are optional and default to null; a null parent folder is passed on
        // unchanged to createNewFolderDo.
        this.mParentFolder = getArguments().getString(ARG_PARENT_FOLDER,null);
        String lastFolderName = getArguments().getString(ARG_LAST_FOLDER_NAME, null);

        mInputText.setHint(getActivity().getResources().getText(R.string.newFolderDefaultName));

        if (lastFolderName != null) {
            // The inherited mIgnoreTextChange flag is raised only when restoring a previously
            // typed name, not for the default name below.
            mIgnoreTextChange = true;
            mInputText.setText(lastFolderName, TextView.BufferType.EDITABLE);
            // A restored name gets the cursor at its end, while the default name is fully selected
            // so that typing replaces it.
            mInputText.setSelection(lastFolderName.length());
        } else {
            mInputText.setText(getActivity().getResources().getText(R.string.newFolderDefaultName), TextView.BufferType.EDITABLE);
            mInputText.selectAll();
        }

        // The watcher is attached after the prefill, so the setText calls above do not run
        // validation or touch the OK button.
        mInputText.addTextChangedListener(getInputTextWatcher());
        mInputText.setOnEditorActionListener(getKeyboardDoneHandler());
        return mDialogView;
    }

    // Rejects empty names, names made only of spaces and names with forbidden characters.
    private boolean inputIsValid(final String s) {
        // Example: "a b" passes; "   " fails because removing spaces leaves length 0; "x/y" fails
        // the character check. Only plain spaces are stripped, so a tab-only name is not caught by
        // the blank test.
        return  s.length() != 0 &&
                !s.matches(".*[\\\\/:?*<>\"|].*") &&
                s.replace(" ", "").length() != 0;
    }

    @NonNull
    private TextWatcher getInputTextWatcher() {
        return new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!inputIsValid(s.toString())) {
                    mErrorTextView.setText(getActivity().getResources().getText(R.string.invalidFileName));
                    mErrorTextView.setVisibility(View.VISIBLE);
                    mInputText.setErrorState(true);
                    Button okButton = (Button)mDialogView.findViewById(R.id.alertRightButton);
                    okButton.setEnabled(false);
                    okButton.setTextColor(getResources().getColor(R.color.disabled));
                } else {
                    mInputText.setErrorState(false);
                    mErrorTextView.setVisibility(View.GONE);
                    Button okButton = (Button) mDialogView.findViewById(R.id.alertRightButton);
                    // Even a valid name leaves OK enabled and coloured only if the inherited
                    // okButtonStatus agrees, and both the enabled state and the colour follow that
                    // one result.
                    okButton.setEnabled(okButtonStatus(s));
                    if (okButtonStatus(s)) {
                        okButton.setTextColor(getResources().getColor(R.color.mainColor));
                    } else {
                        okButton.setTextColor(getResources().getColor(R.color.disabled));
                    }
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
                // Used as the OK button's handler; unlike the keyboard path, it does not recheck
                // the name itself and relies on the watcher having disabled the button.
                NewFolderInputDialog.this.onDoneHandler(NewFolderInputDialog.this);
            }
        };
    }

    public TextView.OnEditorActionListener getKeyboardDoneHandler() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning true consumes the Done action, so an invalid name keeps the dialog
                    // open with nothing submitted.
                    if (!inputIsValid(v.getText().toString())) {
                        return true;
                    }
                    onDoneHandler(NewFolderInputDialog.this);
                }
                // Also returned after a valid Done, so the editor's default action handling still
                // runs.
                return false;
            }
        };
    }

    private void onDoneHandler(DialogFragment dialogFragment) {
        dialogFragment.dismiss();
        String folderName = getInputTextView().getText().toString();
        // Throws if no listener was set; the name is read from the view after dismiss, using the
        // view reference the dialog still holds.
        mCreateNewActionsListener.createNewFolderDo(mParentFolder, folderName);
    }
}
