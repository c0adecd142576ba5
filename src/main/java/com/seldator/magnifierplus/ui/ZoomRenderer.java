package com.seldator.magnifierplus.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.seldator.magnifierplus.R;

/**
 * Turns a pinch into a zoom index between 0 and the maximum that it is given, and draws the zoom
 * as a ring with its percent while the user zooms.
 */
public class ZoomRenderer extends View {

    private Paint mPaint;
    private OnZoomChangedListener mListener;
    private boolean mVisible;
    /**
     * Highest index. Both setZoom and onScale clamp to the range 0 to mZoomMax.
     */
    private int mZoomMax;
    private int mZoom;
    // The index as a fraction, so that many small pinch steps add up.
    private float mZoomExact;
    /**
     * The percent drawn, from 0 to 100, as set from outside.
     */
    private float mZoomValue;
    /**
     * Radii in pixels. The ring grows from mMinRadius at 0% to mMaxRadius at 100%.
     */
    private int mMinRadius;
    private int mMaxRadius;

    public ZoomRenderer(Context context) {
        this(context, null);
    }

    public ZoomRenderer(Context context, AttributeSet attribute) {
        this(context, attribute, 0);
    }

    public ZoomRenderer(Context context, AttributeSet attribute, int style) {
        super(context, attribute, style);
        // Starts hidden and is shown only while a pinch is under way.
        setVisible(false);
        Resources resources = context.getResources();
        mMinRadius = resources.getDimensionPixelSize(R.dimen.focus_radius_offset);
        mMaxRadius = resources.getDimensionPixelSize(R.dimen.pie_radius_start);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.focus_outer_stroke));
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 24 sp converted to pixels, so the text follows the user's font scale.
        mPaint.setTextSize(resources.getDisplayMetrics().scaledDensity * 24);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        // postInvalidate, so the method can be called from any thread.
        postInvalidate();
    }

    public void setOnZoomChangeListener(OnZoomChangedListener listener) {
        mListener = listener;
    }

    public void setZoomMax(int zoomMax) {
        mZoomMax = zoomMax;
    }

    public void setZoom(int index) {
        mZoom = Math.max(0, Math.min(mZoomMax, index));
        // Resets the fraction, so the next pinch continues from the index just set instead of from
        // an older one.
        mZoomExact = mZoom;
    }

    /**
     * The zoom to draw, as a percent of the maximum index.
     */
    public void setZoomValue(float value) {
        mZoomValue = value;
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The listener hears only layouts that changed this view's position or size.
        if (changed && mListener != null) {
            mListener.onZoomLayoutPost();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mVisible) {
            return;
        }
        // With radii of 20 and 100 px, a value of 50% draws the ring at 60 px.
        float radius = mMinRadius + (mMaxRadius - mMinRadius) * mZoomValue / 100f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        // ascent is negative, so subtracting half of it moves the baseline down and centres the
        // text on the ring's middle.
        canvas.drawText(Math.round(mZoomValue) + "%", getWidth() / 2f,
                getHeight() / 2f - mPaint.ascent() / 2, mPaint);
    }

    /**
     * This class is not itself a gesture listener. These three methods must be called with a
     * ScaleGestureDetector's events.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        setVisible(true);
        if (mListener != null) {
            mListener.onZoomStart();
        }
        return true;
    }

    /**
     * A pinch that doubles the span moves the zoom across the whole range; one that halves it
     * moves it back by half the range.
     */
    public boolean onScale(ScaleGestureDetector detector) {
        // Each factor is measured against the previous event, and the steps are added together.
        // With mZoomMax 30, a factor of 1.05 adds 1.5.
        mZoomExact += (detector.getScaleFactor() - 1f) * mZoomMax;
        mZoomExact = Math.max(0, Math.min(mZoomMax, mZoomExact));
        int zoom = Math.round(mZoomExact);
        // The listener fires only when the rounded index changes, not on every pinch event.
        if (zoom != mZoom) {
            mZoom = zoom;
            if (mListener != null) {
                mListener.onZoomValueChanged(zoom);
            }
        }
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        setVisible(false);
        if (mListener != null) {
            mListener.onZoomEnd();
        }
    }

    public interface OnZoomChangedListener {
        void onZoomLayoutPost();

        void onZoomStart();

        void onZoomValueChanged(int value);

        void onZoomEnd();
    }
}
