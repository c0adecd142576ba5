/*
 * Shows a bitmap through one image matrix built in two stages: a base fit that stretches the
 * bitmap to the preview's scaled size (or to the view's own size when none is set) and centres it
 * in the view, followed by a user zoom matrix of pinch scales and drag moves. The scale detector's
 * callback and onTouchEvent change only mZoom and mZoomMatrix, then call updateMatrix, which
 * rebuilds the base from scratch and appends the zoom. A new bitmap or new preview dimensions
 * clear the zoom, and a size change rebuilds the base.
 */
package com.seldator.magnifierplus.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a still at the size and place of the preview it was taken from. A pinch zooms it, and
 * one finger drags it while it is zoomed.
 */
public class ZoomImageView extends AppCompatImageView {

    /**
     * Upper bound for mZoom, the product of every pinch factor since the last reset.
     */
    private static final float MAX_ZOOM = 8f;

    /**
     * Pinch scales and drag moves in view coordinates, applied after the base fit.
     */
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mImageMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    /**
     * Zero means unset, so updateMatrix falls back to the view's own width or height.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Kept between 1 and MAX_ZOOM by the clamp in onScale.
     */
    private float mZoom = 1f;
    /**
     * NaN means no last position, so the next one-finger move only records where it is instead of
     * moving the still.
     */
    private float mLastX = Float.NaN;
    private float mLastY = Float.NaN;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Clamps the step so the total stays in range: at mZoom 6 a detector
                        // factor of 1.5 becomes max(1/6, min(8/6, 1.5)) = 1.333, bringing mZoom to
                        // 8; at mZoom 2 a factor of 0.3 becomes 0.5, bringing it to 1.
                        float factor = Math.max(1f / mZoom,
                                Math.min(MAX_ZOOM / mZoom, detector.getScaleFactor()));
                        mZoom *= factor;
                        // Scaling about the focus keeps the point between the fingers fixed on
                        // screen.
                        mZoomMatrix.postScale(factor, factor, detector.getFocusX(),
                                detector.getFocusY());
                        updateMatrix();
                        return true;
                    }
                });
    }

    /**
     * The still is drawn at the preview's scaled size, centred like the preview.
     */
    public void setPreviewDimensions(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        resetZoom();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base translation depends on getWidth and getHeight, so it must be rebuilt when they
        // change.
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so it can follow pointers before the drag branch
        // decides.
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !mScaleDetector.isInProgress()) {
            // A drag moves the zoomed still; the unzoomed one stays where the preview was.
            if (!Float.isNaN(mLastX) && mZoom > 1f) {
                mZoomMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                updateMatrix();
            }
            // Recorded even when unzoomed, so a drag that continues after zooming in starts from
            // the true last position.
            mLastX = event.getX();
            mLastY = event.getY();
        } else if (action == MotionEvent.ACTION_DOWN) {
            mLastX = event.getX();
            mLastY = event.getY();
        } else {
            // After a pinch the remaining finger starts a new drag from where it is.
            mLastX = Float.NaN;
        }
        // Claims every gesture, so later events of the same touch keep coming here.
        return true;
    }

    private void resetZoom() {
        mZoom = 1f;
        mZoomMatrix.reset();
        updateMatrix();
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Without a drawable or its intrinsic size there is nothing to divide by, and the previous
        // matrix stays.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = mPreviewWidth > 0 ? mPreviewWidth : getWidth();
        int height = mPreviewHeight > 0 ? mPreviewHeight : getHeight();
        // Width and height scale separately: a 480x640 still for a 1440x1920 preview in a
        // 1080x1920 view scales by 3 on both axes, then shifts by (1080 - 1440) / 2 = -180,
        // overflowing 180 pixels per side like the preview.
        mImageMatrix.setScale(width / (float) drawable.getIntrinsicWidth(),
                height / (float) drawable.getIntrinsicHeight());
        mImageMatrix.postTranslate((getWidth() - width) / 2f, (getHeight() - height) / 2f);
        // Drops any drag left over once the zoom is back at 1, so the unzoomed still sits exactly
        // where the preview was.
        if (mZoom <= 1f) {
            mZoomMatrix.reset();
        }
        // Applied after the base, so pinch focus points and drag deltas stay in view coordinates.
        mImageMatrix.postConcat(mZoomMatrix);
        setImageMatrix(mImageMatrix);
    }
}
