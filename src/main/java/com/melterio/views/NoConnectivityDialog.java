/*
 * Alert dialog, on the view inflated by MelterioAlertDialog, telling the user there is no network
 * connection and offering the offline files screen instead. It fills the shared title and message
 * views from string resources and configures the two buttons. The left button dismisses the dialog
 * and starts AvailableOfflineActivity, and the right button only dismisses.
 */
package com.melterio.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melterio.offline.AvailableOfflineActivity;
import com.kp.vbox.R;

/**
 * Dialog to inform user that there is no network connectivity and motivating
 * him to access offline files if any
 *
 */
public class NoConnectivityDialog extends MelterioAlertDialog {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		String message = getString(R.string.no_internet_connection_message);
		String title = getString(R.string.no_internet_connection_title);
        
        TextView tvTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        TextView tvMessage = (TextView) mDialogView.findViewById(R.id.alertMessage);
        tvTitle.setText(title);
        // The title is made visible explicitly here, while the message view keeps whatever
        // visibility the base layout gives it.
        tvTitle.setVisibility(View.VISIBLE);
        tvMessage.setText(message);
        
        // Offline access option
        Button openButton = (Button) mDialogView.findViewById(R.id.alertLeftButton);
        openButton.setText(getString(R.string.offline_files));
        openButton.setEnabled(true);
        openButton.setVisibility(View.VISIBLE);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the intent is built from the host activity,
                // which getActivity still returns at this point in the click.
                NoConnectivityDialog.this.dismiss();
                
                // Launching available offline files Activity
        		Intent offlineAccessIntent = new Intent(getActivity(), AvailableOfflineActivity.class);
        		getActivity().startActivity(offlineAccessIntent);
            }
        });

        // Cancel button
        Button cancelButton = (Button) mDialogView.findViewById(R.id.alertRightButton);
        // The right button is relabelled as Cancel; it is not explicitly enabled here, unlike the
        // left button.
        cancelButton.setText(getString(R.string.alertDialogCancel));
        cancelButton.setVisibility(View.VISIBLE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoConnectivityDialog.this.dismiss();
            }
        });
        
        return mDialogView;
	}
}
