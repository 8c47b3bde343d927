package com.melterio.preview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Tells the handler of a single tap, once it is sure the tap is not the first of a double tap.
 */
public class PreviewViewPagerSingleTapDetector extends GestureDetector.SimpleOnGestureListener {

    public interface SingleTapHandler {
        void onSingleTap();
    }

    public PreviewViewPagerSingleTapDetector(SingleTapHandler singleTapHandler) {
        mSingleTapHandler = singleTapHandler;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        mSingleTapHandler.onSingleTap();
        return true;
    }

    private final SingleTapHandler mSingleTapHandler;
}
