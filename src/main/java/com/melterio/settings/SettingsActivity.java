/*
 * Shows the settings screen: account, server, version, storage and passcode-mode fields filled
 * from a SettingPresenter, plus rows that open the EULA, passcode and offline-access screens and a
 * button that confirms sign-out. onCreate builds the presenter and wires the click listeners once.
 * onResume rereads every displayed value, so changes made in a launched sub-screen appear when the
 * user returns. Sign-out goes through the nested SignOutDialog, whose button handler calls back
 * into the hosting activity's logout.
 */
package com.melterio.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melterio.basic.Mapper;
import com.melterio.core.MelterioActivity;
import com.melterio.views.MelterioAlertDialog;
import com.kp.vbox.R;

public class SettingsActivity extends MelterioActivity {

	/**
	 * Built in onCreate, which the lifecycle always runs before onResume, so the refresh methods
	 * never see it null.
	 */
	private SettingPresenter mPresenter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.settings_activity);
		
		Mapper mapper = getMapper();
		mPresenter = new SettingPresenter(getApplicationContext(), mapper);
		
		initEula();
		initPasscode();
		initSignOut();
		initToolBar();
		initOfflineAccess();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Text values are reloaded on every resume rather than once in onCreate, so a passcode
		// mode or storage figure changed in another screen is current when the user comes back.
		initUserName(mPresenter);
		initEmail(mPresenter);
		initServerAddress(mPresenter);
		initAppVersion(mPresenter);
		initStorageUsage(mPresenter);
		initPasscodeMode(mPresenter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		// The toolbar's up arrow, enabled in initToolBar, acts exactly like the back key; every
		// other item is left to the superclass.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private void initToolBar() {
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar must be installed as the support action bar before the back button is
		// enabled on it.
		setSupportActionBar(toolbar);
		setActionBarBackButton(this, true);
	}
	
	// Init the sign out button
	private void initSignOut() {
		final Button signOut = (Button)findViewById(R.id.settingsAccountSignOut);		
		signOut.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				MelterioAlertDialog dialog = new SignOutDialog();
				String alertTitle = getString(R.string.areYouSure);
				// The app's label, read from the package manager, fills the placeholder in the
				// sign-out message format.
				String alertMessage = String.format(getString(R.string.signOutMessage),  
						getApplicationInfo().loadLabel(getPackageManager()).toString());
				String rightButtonText = getString(R.string.settingsSignout);
				String leftButtonText = getString(R.string.alertDialogCancel);
				MelterioAlertDialog.setupDialog(alertTitle, 
						alertMessage,
						rightButtonText, 
						leftButtonText, 
						dialog);
				// Written after setupDialog and before show, so the dialog holds a false value for
				// this key when it appears.
				dialog.getArguments().putBoolean("cacnelOnRightButton", false);
				dialog.show(getFragmentManager(), null);
			}				
		});		
	}

	// A fragment must be a public static class, or showing it throws.
	public static class SignOutDialog extends MelterioAlertDialog {
		/**
		 * Casts the host to SettingsActivity, so this dialog may only be shown from that activity;
		 * any other host throws ClassCastException when the button is clicked.
		 */
		@Override
		public View.OnClickListener getButtonClickHandler() {
			return new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					((SettingsActivity) getActivity()).logout(null);
				}
			};
		}
	}

	// Init the passcode text view
	private void initPasscode() {
		TextView passcode = (TextView)findViewById(R.id.settingsSecurityPasscode);
		passcode.setOnClickListener(new View.OnClickListener() {								
			@Override
			public void onClick(View v) {
				// No result is read back from the passcode screen; the passcode-mode text is
				// refreshed by onResume when control returns.
				Intent intent = new Intent(getApplicationContext(), PasscodeSettingsActivity.class);
				startActivity(intent);			
			}
		});			
	}

	// Init the eula text view
	private void initEula() {
		TextView eula = (TextView)findViewById(R.id.settingsEula);
		eula.setOnClickListener(new View.OnClickListener() {								
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
				startActivity(intent);			
			}
		});			
	}
	
	// Init passcode mode description 
	private void initPasscodeMode(SettingPresenter presenter) {
		TextView passcodeMode = (TextView)findViewById(R.id.settingsSecurityPasscodeMode);
		passcodeMode.setText(presenter.getPasscodeMode());
	}
	
	// Init storage usage
	private void initStorageUsage(SettingPresenter presenter) {
		TextView storageUsage = (TextView)findViewById(R.id.settingsAccountStorageInfo);	
		storageUsage.setText(presenter.getStorageUsage());		
	}

	// Initialize the app version
	private void initAppVersion(SettingPresenter presenter) {
		TextView appVersion = (TextView)findViewById(R.id.settingsAboutAppVersion);	
		appVersion.setText(presenter.getAppVersion());
	}

	// Initialize the server address
	private void initServerAddress(SettingPresenter presenter) {
		TextView serverAddress = (TextView)findViewById(R.id.settingsAccountServerAddress);	
		serverAddress.setText(presenter.getServerAddress());
	}

	// Initialize the user email
	private void initEmail(SettingPresenter presenter) {
		TextView userEmail = (TextView)findViewById(R.id.settingsAccountEmail);	
		userEmail.setText(presenter.getUserEmail());
	}

	// Initialize the user name
	private void initUserName(SettingPresenter presenter) {
		TextView userName = (TextView)findViewById(R.id.settingsAccountUserName);	
		userName.setText(presenter.getUserName());
	}
	
	// Init the offline access text view
	private void initOfflineAccess() {
		TextView offlineAccess = (TextView)findViewById(R.id.settingsOfflineAccess);
		offlineAccess.setOnClickListener(new View.OnClickListener() {								
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), OfflineAccessSettingsActivity.class);
				startActivity(intent);			
			}
		});			
	}
}
