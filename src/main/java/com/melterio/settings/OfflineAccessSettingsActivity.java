/*
 * Settings screen for offline files. It shows the current update mode and lets the user pick a new
 * one in a radio-button dialog. It also offers a confirmation dialog that removes every offline
 * entry together with its local copy. The mode is read again from the OfflineSettings object in
 * the mapper each time it is shown, and showUpdateMode redraws the label after a choice is stored.
 * Deletion goes through the offline storage in the mapper, which posts the changes to its own
 * listeners.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.core.MelterioActivity;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.pluginsInterfaces.OfflineSettings;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;
import com.melterio.views.DeleteOfflineFilesDialog;
import com.melterio.views.MelterioAlertDialog;
import com.melterio.views.RadioButtonsDialog;
import com.kp.vbox.R;

import java.util.ArrayList;

/**
 * The offline access settings: when offline files are updated (any network or Wi-Fi only), and
 * removing every offline file from the device.
 */
public class OfflineAccessSettingsActivity extends MelterioActivity {

    /**
     * Value label of the update mode row; it is set in onCreate before showUpdateMode first uses
     * it.
     */
    private TextView mUpdateModeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_access_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);

        mUpdateModeView = (TextView) findViewById(R.id.offlineSettingsUpdateModeValue);
        showUpdateMode();
        findViewById(R.id.offlineSettingsUpdateMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateModeDialog();
            }
        });
        findViewById(R.id.offlineSettingsDeleteAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAllDialog();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) button acts like the back key; returning true marks the item as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looked up in the mapper on every call rather than cached, so each read sees the object the
     * mapper holds at that moment.
     */
    private OfflineSettings getOfflineSettings() {
        return getMapper().getValueForKey(OfflineSettings.class);
    }

    private ArrayList<String> getUpdateModeTitles() {
        // Indexes match OfflineSettings.UPDATE_ON_ANY_NETWORK and UPDATE_ON_WIFI_ONLY.
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.offlineSettingsAnyNetwork));
        titles.add(getString(R.string.offlineSettingsWifiOnly));
        return titles;
    }

    /**
     * The stored mode is used directly as an index into the titles: a mode of 1 picks the second
     * title, offlineSettingsWifiOnly.
     */
    private void showUpdateMode() {
        mUpdateModeView.setText(getUpdateModeTitles().get(getOfflineSettings().getUpdateMode()));
    }

    private void showUpdateModeDialog() {
        RadioButtonsDialog dialog = new RadioButtonsDialog();
        // Title and message are left null here; the title reaches the radio-button layout
        // separately through DIALOG_TITLE.
        MelterioAlertDialog.setupDialog(null, null, getString(R.string.done), getString(R.string.alertDialogCancel), dialog);
        Bundle arguments = dialog.getArguments();
        arguments.putInt(MelterioAlertDialog.LAYOUT_ID, R.layout.radio_buttons_dialog);
        arguments.putBoolean(MelterioAlertDialog.CANCEL_ON_RIGHT_BUTTON, false);
        arguments.putString(RadioButtonsDialog.DIALOG_TITLE, getString(R.string.offlineSettingsUpdateMode));
        // Preselects the button for the stored mode, using the same index order as the titles.
        arguments.putInt(RadioButtonsDialog.SELECTED_VALUE, getOfflineSettings().getUpdateMode());
        dialog.setButtonsValues(getUpdateModeTitles());
        dialog.setActionListener(new RadioButtonsDialog.RadioButtonDialogListener() {
            @Override
            public void onDoneClicked(int value) {
                // The chosen index is stored as the new mode, then the label is redrawn from the
                // stored value.
                getOfflineSettings().storeUpdateMode(value);
                showUpdateMode();
            }
        });
        dialog.show(getFragmentManager(), RadioButtonsDialog.class.getName());
    }

    private void showDeleteAllDialog() {
        DeleteOfflineFilesDialog dialog = new DeleteOfflineFilesDialog();
        MelterioAlertDialog.setupDialog(getString(R.string.areYouSure), getString(R.string.deleteAllFilesMessage),
                getString(R.string.remove), getString(R.string.alertDialogCancel), dialog);
        // Only onItemDeleteClick is acted on; the other two callbacks are required by the
        // interface and do nothing here.
        dialog.setDeleteActionListener(new DeleteContract.DeleteActionListener() {
            @Override
            public void onItemDeleteClick(String resourcePath, String... resources) {
                deleteAllOfflineFiles();
            }

            @Override
            public void onConfirmDeleteClick(String resourcePath, String... resources) {
            }

            @Override
            public void getDeleteStatus(FileManagerBackgroundTask backgroundTask) {
            }
        });
        dialog.show(getFragmentManager(), DeleteOfflineFilesDialog.class.getName());
    }

    private void deleteAllOfflineFiles() {
        // getOfflineItems returns a new list, so removing entries inside the loop does not disturb
        // the iteration. Each removal deletes the file under the decoded href and posts a change
        // to the storage listeners.
        SharedPreferencesOfflineAccessStorage offlineStorage = getMapper().getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        for (SharedPreferencesOfflineAccessStorage.OfflineItemInfo offlineItemInfo : offlineStorage.getOfflineItems()) {
            offlineStorage.removeItemInfoAndDelete(offlineItemInfo.itemInfo.href);
        }
        // The toast appears even when there were no offline files.
        showToastMessage(getString(R.string.offlineSettingsAllDeleted));
    }
}
