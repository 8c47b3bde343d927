/*
 * Masks its input as a password and sends both ways of confirming through onDone. onCreateView
 * lets InputDialog build the view, then changes the input type and adds an editor listener on
 * mInputText. Both the dialog's button and the keyboard's done action dismiss the dialog and pass
 * the typed text, with the "href" argument, to the stored PassphraseResolvedAction.
 * setPassphraseResolvedAction must run before either can fire, since onDone calls the action with
 * no null check.
 */
package com.melterio.views;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.melterio.fileBrowser.FileBrowserUIFlows;

/**
 * Asks for the passphrase of a protected folder (argument "href"). OK or the keyboard's done hands
 * the text to the PassphraseResolvedAction.
 */
public class PassphraseInputDialog extends InputDialog {

    private FileBrowserUIFlows.PassphraseResolvedAction mPassphraseResolvedAction;

    public void setPassphraseResolvedAction(FileBrowserUIFlows.PassphraseResolvedAction passphraseResolvedAction) {
        mPassphraseResolvedAction = passphraseResolvedAction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This runs after super.onCreateView, which the code relies on to have set mInputText and
        // mDialogView.
        mInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mInputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the keyboard path an empty field does nothing. Returning false leaves the
                // done key's default handling to the editor as well.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.getText().length() > 0) {
                    onDone();
                }
                return false;
            }
        });
        return mDialogView;
    }

    @Override
    public View.OnClickListener getButtonClickHandler() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        };
    }

    private void onDone() {
        // The dialog is dismissed first, then the text and the "href" argument are read. If the
        // arguments have no "href" key, Bundle.getString gives the action a null path.
        dismiss();
        String passphrase = getInputTextView().getText().toString();
        mPassphraseResolvedAction.onPassphraseResolved(passphrase, getArguments().getString("href"));
    }
}
