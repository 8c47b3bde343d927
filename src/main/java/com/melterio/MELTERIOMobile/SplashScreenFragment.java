/*
 * Inflates the splash layout and nothing more; it holds no state and starts no work, so what
 * replaces it is decided by other code.
 */
package com.melterio.MELTERIOMobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kp.vbox.R;

/**
 * Shown while the app starts (StartApp runs).
 */
public class SplashScreenFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_screen_fragment, container, false);
    }
}
