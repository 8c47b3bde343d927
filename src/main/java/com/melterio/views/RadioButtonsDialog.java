/*
 * Alert dialog that lists the strings given to setButtonsValues as a single-choice radio group,
 * pre-checks one by index, and reports the chosen index to a listener when Done is clicked.
 * Positions in the values list map one-to-one onto the index passed back. setButtonsValues must be
 * called before the view is created, and setActionListener before Done is clicked.
 */
package com.melterio.views;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.kp.vbox.R;

import java.util.ArrayList;

public class RadioButtonsDialog extends MelterioAlertDialog {
	public static String DIALOG_TITLE = "dialog_title";
	public static String SELECTED_VALUE = "selected_value";
	
	/**
	 * Receives the zero-based position of the checked button, which equals its position in the
	 * values list.
	 */
	public interface RadioButtonDialogListener {
		void onDoneClicked(int value);
	}
	
	private RadioButtonDialogListener mActionListener;
	private ArrayList<String> mDialogValues;
	
	public void setActionListener(RadioButtonDialogListener actionListener) {
		this.mActionListener = actionListener;
	}
	
	public void setButtonsValues(ArrayList<String> titlesAndValues) {
		this.mDialogValues = titlesAndValues;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        String title;
        
        TextView tvTitle = (TextView) this.mDialogView.findViewById(R.id.alertTitle);
        
        title = getArguments().getString(DIALOG_TITLE);
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        
		final RadioGroup radioGroup = (RadioGroup) this.mDialogView.findViewById(R.id.radio_group);
		// One button is added per value, in list order, each styled through a ContextThemeWrapper.
		// setMargins takes pixels, so the top gap is 24 px on every screen density.
		for (String value : mDialogValues) {
			Context context = new ContextThemeWrapper(this.mDialogView.getContext(), R.style.sortRadioButtonStyle);
			RadioButton radioButton = new RadioButton(context);
			RadioGroup.LayoutParams radioButtonParams = new RadioGroup.LayoutParams(this.mDialogView.getContext(), null);
			radioButtonParams.setMargins(0, 24, 0, 0);
			radioButton.setLayoutParams(radioButtonParams);
			radioButton.setText(value);
			radioGroup.addView(radioButton);
		}
		
		// getInt defaults to 0 when the key is missing, so the first button is checked. The index
		// must be below the list size, or getChildAt returns null and the cast and setChecked call
		// fail.
		int selectedValue = getArguments().getInt(SELECTED_VALUE);
		((RadioButton)radioGroup.getChildAt(selectedValue)).setChecked(true);
		
		Button done = (Button)mDialogView.findViewById(R.id.alertRightButton);
        done.setText(getString(R.string.done));
        done.setEnabled(true);
        done.setVisibility(View.VISIBLE);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButtonsDialog.this.dismiss();
                // One button is always pre-checked and tapping a checked radio button does not
                // uncheck it, so an ID is found. For example, with values [Name, Date, Size] and
                // Date checked, idx is 1.
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(radioButtonID);
                int idx = radioGroup.indexOfChild(radioButton);
                mActionListener.onDoneClicked(idx);                
            }
        });
		
		return this.mDialogView;
	}
}
