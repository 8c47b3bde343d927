/*
 * Hosts the preference screen loaded from R.xml.preferences and keeps the passcode settings
 * consistent with the outcome of PasscodeActivity. Toggling the require-passcode switch launches
 * either the set-new or the disable flow, and the change-passcode entry launches the change flow.
 * Both results arrive in onActivityResult, which reverts a cancelled toggle and shows the
 * change-passcode entry only while a passcode is required.
 */
package com.melterio.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.melterio.security.PasscodeActivity;
import com.kp.vbox.R;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Request codes let onActivityResult tell a toggle of the switch, which may need reverting,
	 * from a passcode change, which never does.
	 */
	public static final int PASSCODE_ADD_REMOVE_REQUEST_CODE = 1;
	public static final int PASSCODE_CHANGE_REQUEST_CODE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preference requirePasscode = findPreference(getString(R.string.settingsRequirePasscodeKey));
		Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object valueObject) {
				boolean value = (Boolean)valueObject;
				Intent intent = value ? PasscodeActivity.buildSetNewPasscodeIntent(getContext()) :
										PasscodeActivity.buildDisablePasscodeIntent(getContext());
				startActivityForResult(intent, PASSCODE_ADD_REMOVE_REQUEST_CODE);
				// Returning true stores the new switch value at once, before the passcode flow
				// finishes; a cancel is undone later in onActivityResult.
				return true;
			}
		};
		requirePasscode.setOnPreferenceChangeListener(onPreferenceChangeListener);

		Preference changePasscode = findPreference(getString(R.string.settingsChangePasscodeKey));
		changePasscode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				startActivityForResult(PasscodeActivity.buildChangePasscodeIntent(getContext()), PASSCODE_CHANGE_REQUEST_CODE);
				return true;
			}
		});

		// The stored switch value, false when never set, decides the initial visibility of the
		// change-passcode entry.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean requirePasscodeValue = prefs.getBoolean(getString(R.string.settingsRequirePasscodeKey), false);
		updatePasscodeSettings(requirePasscodeValue);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference(getString(R.string.settingsRequirePasscodeKey));
		boolean isEnabled = pref.isChecked();

		/* If the add/remove passcode activity was cancelled, the switch is reverted
		 * to its previous state.
		 */
		if(Activity.RESULT_CANCELED == resultCode) {
			// Example: the switch is off and the user turns it on, so true is stored and
			// set-new-passcode opens. On cancel, isChecked is true, so the switch goes back to off
			// and change-passcode is hidden. A cancelled change leaves everything as it is.
			if(PASSCODE_ADD_REMOVE_REQUEST_CODE == requestCode) {
				pref.setChecked(!isEnabled);
				updatePasscodeSettings(!isEnabled);
			}
		} else {
			// Any other result code, for either request, just aligns visibility with the switch as
			// it now stands.
			updatePasscodeSettings(isEnabled);
		}
	}

	// Updates the passcode related settings based on the passed requirePasscode variable
	private void updatePasscodeSettings(boolean requirePasscode) {
		Preference pref = findPreference(getString(R.string.settingsChangePasscodeKey));
		if(!requirePasscode) {
			pref.setVisible(false);
		} else {
			pref.setVisible(true);
		}
	}
}
