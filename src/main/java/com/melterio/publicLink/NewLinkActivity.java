/*
 * Reads the resource's name, href and read-only flag from the intent, wires the switches and
 * buttons, and sets the default expiry to today plus the stored invite lifetime, or 30 days.
 * Create sends a PublicLink request through the epic runner. On a response the link and its copy
 * button appear. On an error the create button is enabled again and the error goes to
 * handleServerException. The date picker, the expiry label and the request all use the one
 * Calendar field.
 */
package com.melterio.publicLink;

import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.kp.vbox.R;
import com.melterio.basic.EpicException;
import com.melterio.core.MelterioActivity;
import com.melterio.epics.link.PublicLink;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.UserParamsStorage;

import java.util.Calendar;

/**
 * Creates a public link to one resource: edit access (not for read-only items) and an optional
 * expiry date, then shows the link, which can be copied.
 */
public class NewLinkActivity extends MelterioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_link_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.newLinkToolbar));
        setActionBarBackButton(this, true);
        setTitle(R.string.newLink);

        // A missing name or href extra gives null, and a missing read-only flag gives false.
        mName = getIntent().getStringExtra("RESOURCE_NAME");
        mHref = getIntent().getStringExtra("RESOURCE_HREF");
        boolean readOnly = getIntent().getBooleanExtra("RESOURCE_READ_ONLY", false);

        ((TextView) findViewById(R.id.newLinkName)).setText(mName);
        mAllowEdit = findViewById(R.id.newLinkAllowEdit);
        mAllowEdit.setEnabled(!readOnly);
        mHasExpiration = findViewById(R.id.newLinkExpiration);
        mExpirationDate = findViewById(R.id.newLinkExpirationDate);
        mProgress = findViewById(R.id.newLinkProgress);
        mLink = findViewById(R.id.newLinkUrl);
        mCopy = findViewById(R.id.newLinkCopy);
        mCreate = findViewById(R.id.newLinkCreate);

        UserParamsStorage userParams = getMapper().getValueForKey(UserParamsStorage.class);
        // Falls back to 30 days when no user params are registered or the stored lifetime is zero
        // or negative; a lifetime of 7 puts the default expiry a week from now.
        int lifetimeDays = (userParams != null && userParams.getInviteLifetime() > 0) ? userParams.getInviteLifetime() : 30;
        mExpiration = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over months and years, so an expiry past the year's end
        // moves into the next year.
        mExpiration.add(Calendar.DAY_OF_YEAR, lifetimeDays);
        showExpiration();

        mHasExpiration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only hides or shows the label; mExpiration keeps its date, so turning the switch
                // back on brings back the same choice.
                mExpirationDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        mExpirationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickExpiration();
            }
        });
        mCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createLink();
            }
        });
        mCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip's label is the resource name and its text is whatever the link view
                // shows.
                clipboard.setPrimaryClip(ClipData.newPlainText(mName, mLink.getText()));
                showToastMessage(getString(R.string.newLinkCopied));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void pickExpiration() {
        // The picker opens on the current expiry; its months are zero-based like Calendar's, so
        // they pass straight through.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // set changes only the date, so the time of day stays the one taken when the
                // activity was created.
                mExpiration.set(year, month, dayOfMonth);
                showExpiration();
            }
        }, mExpiration.get(Calendar.YEAR), mExpiration.get(Calendar.MONTH), mExpiration.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showExpiration() {
        // Uses the device locale's short date format, with no time part.
        String date = DateFormat.getDateFormat(this).format(mExpiration.getTime());
        mExpirationDate.setText(getString(R.string.newLinkExpiresOn, date));
    }

    private void createLink() {
        PublicLink.Request request = new PublicLink.Request();
        request.href = mHref;
        request.name = mName;
        // A disabled switch, as for read-only items, sends false whatever its checked state.
        request.allowEdit = mAllowEdit.isEnabled() && mAllowEdit.isChecked();
        request.hasExpiration = mHasExpiration.isChecked();
        // Null when the switch is off, even though mExpiration still holds a date.
        request.expiration = request.hasExpiration ? mExpiration.getTime() : null;
        // A disabled button takes no clicks, so a second request can't start while one is running.
        mCreate.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        EpicRunner epicRunner = getMapper().getValueForKey(EpicRunner.class);
        // EpicRunner answers on the UI thread, so both callbacks touch the views directly.
        epicRunner.handleRequest(request, getMapper(), new EpicRunner.ResponseHandler<PublicLink.Response>() {
            @Override
            public void handleResponse(PublicLink.Response response) {
                mProgress.setVisibility(View.GONE);
                // Create stays disabled after a success, so this screen makes only one link.
                mLink.setText(response.publicLink);
                mLink.setVisibility(View.VISIBLE);
                mCopy.setVisibility(View.VISIBLE);
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                mProgress.setVisibility(View.GONE);
                // Re-enabling create lets the user retry with the same settings.
                mCreate.setEnabled(true);
                handleServerException(errorCode, errorData);
            }
        });
    }

    private String mName;
    private String mHref;
    private Switch mAllowEdit;
    private Switch mHasExpiration;
    private TextView mExpirationDate;
    private ProgressBar mProgress;
    private TextView mLink;
    private Button mCopy;
    private Button mCreate;
    /**
     * Holds a date even while the expiration switch is off; only createLink decides whether it is
     * sent.
     */
    private Calendar mExpiration;
}
