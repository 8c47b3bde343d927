/*
 * Activity that puts SettingsFragment into its passcode settings container under a toolbar. It
 * adds the fragment only on first creation and sends the toolbar's home button to the back action.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melterio.core.MelterioActivity;
import com.kp.vbox.R;

/**
 * Hosts the passcode preferences (SettingsFragment).
 */
public class PasscodeSettingsActivity extends MelterioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.passcodeSettingsFragment, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true tells the framework the home item was handled, so the superclass does not
        // also process it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
