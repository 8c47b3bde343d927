/*
 * Loads the licence text from a raw resource into a text view under a toolbar whose home button
 * goes back. onCreate reads the resource once, synchronously, on the main thread. A resource that
 * can't be read leaves the view empty rather than failing the screen.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.melterio.basic.Logger;
import com.melterio.core.MelterioActivity;
import com.kp.vbox.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the licence agreement shipped with the app (res/raw/eula.txt).
 */
public class EulaActivity extends MelterioActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarBackButton(this, true);
        ((TextView) findViewById(R.id.eulaText)).setText(readEula());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String readEula() {
        InputStream in = getResources().openRawResource(R.raw.eula);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decodes all the bytes at once after the loop, so a UTF-8 character split between two
            // 4 KB chunks still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.log(Log.WARN, "EulaActivity", "Cannot read the licence agreement " + e);
            return "";
        } finally {
            // Runs on success and failure alike; an error while closing is ignored because the
            // text has already been read or given up.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
