/*
 * Shows one image through an image matrix that both gesture detectors act on. fitImage resets
 * mMatrix to a centred fit at zoom 1 whenever the bitmap or the view size changes. zoomBy scales
 * about a focus point, kept between 1 and MAX_ZOOM, and keepInView then shifts the image so it
 * leaves no gap it can avoid. mZoom and mMatrix must change together, since the double tap,
 * panning and canScrollHorizontally decide from mZoom alone.
 */
package com.melterio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image, zooms it with a pinch (up to MAX_ZOOM) or a double tap
 * (which zooms out again when zoomed), and pans the zoomed image by dragging.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type, setImageMatrix alone places the drawable; the other scale
        // types would ignore mMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: above zoom 1 it goes back to the fit, and at 1 it zooms by
                // 2.5 about the tapped point.
                if (mZoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mZoom > 1f) {
                    // Scroll distances are the old position minus the new one, so negating them
                    // moves the image with the finger.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInView();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each new bitmap is refitted, which also resets the zoom to 1.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && getParent() != null) {
            // A pinch belongs to the image, not to the pager around it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Consuming every event keeps both detectors receiving the rest of the gesture.
        return true;
    }

    /** While zoomed, the pager lets a drag pan the image until its edge shows. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // At fit size the image is not panned, so the pager may always take the drag.
        if (mZoom <= 1f) {
            return false;
        }
        RectF rect = getImageRect();
        // The 1-pixel slack keeps rounding in the mapped rectangle from trapping the pager. A
        // right edge at width + 0.5 counts as already at the edge.
        return direction > 0 ? rect.right > getWidth() + 1 : rect.left < -1;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        mZoom = 1f;
        mMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            // For a 2000x1000 image in a 1000x1000 view, min(0.5, 1) = 0.5 gives 1000x500. That is
            // then moved down by (1000 - 500) / 2 = 250 to centre it.
            float scale = Math.min(getWidth() / width, getHeight() / height);
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        }
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // mZoom is relative to the fitted size. The factor is recomputed from the clamped value so
        // the matrix matches it: at zoom 3 a pinch of 2 clamps to 4, so the matrix scales by 4/3.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /** Centres an image smaller than the view and keeps a larger one's edges outside the view. */
    private void keepInView() {
        RectF rect = getImageRect();
        mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        // Example on an axis of size 1000: content spanning 100..700 is moved by (1000 - 600) / 2
        // - 100 = 100, to 200..800. Wider content starting at 50 is moved by -50. Wider content
        // ending at 900, with its start below zero, is moved right by 100.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        // An absent drawable maps to an empty rectangle instead of failing.
        RectF rect = new RectF(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(), drawable == null ? 0 : drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private float mZoom = 1f;
}
