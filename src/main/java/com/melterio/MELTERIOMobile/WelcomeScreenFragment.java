/*
 * Shows a welcome text built from the name arguments and an avatar decoded from raw bytes. On each
 * resume it starts getSessionParams and opens the file browser after one second. The delayed open
 * is posted on a Handler, and onPause removes every pending post, so leaving before the second is
 * up cancels the switch; resuming runs both steps again.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kp.vbox.R;

/**
 * Greets the user who just signed in, fetches the session and home folder, then opens the file
 * browser.
 */
public class WelcomeScreenFragment extends Fragment {

    /**
     * Milliseconds the greeting stays before openFileBrowserUI runs.
     */
    private static final int WELCOME_SCREEN_DURATION_TIME = 1000;
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_screen_fragment, container, false);
        // Used without a null check, so the fragment must be created with arguments.
        Bundle arguments = getArguments();
        String firstName = arguments.getString("userFirstName");
        String lastName = arguments.getString("userLastName");
        // Missing parts become empty and the join is trimmed, e.g. firstName "A" with no lastName
        // gives "A" with no trailing space.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        ((TextView) view.findViewById(R.id.welcomeText)).setText(getString(R.string.welcomeUser, name));

        byte[] avatar = arguments.getByteArray("userAvatarRawData");
        if (avatar != null) {
            // decodeByteArray returns null for bytes it cannot decode, and the image view then
            // shows no bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            ((ImageView) view.findViewById(R.id.welcomeAvatar)).setImageBitmap(bitmap);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final LoginActivity activity = (LoginActivity) getActivity();
        // Runs on every resume, before the timer starts, so a paused and resumed screen requests
        // the session again.
        activity.getLoginUIFlows().getSessionParams(activity);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.openFileBrowserUI();
            }
        }, WELCOME_SCREEN_DURATION_TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }
}
