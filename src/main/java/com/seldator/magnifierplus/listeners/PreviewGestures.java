/*
 * Routes camera preview touches between a pinch-zoom detector, the activity's normal dispatch and
 * the focus indicator. dispatchTouch stores each event in mCurrent, and on a first finger it
 * resets mMode to MODE_ALL and keeps a copy of the down event. A second finger turns the gesture
 * into a zoom: the activity's handling is cancelled, later events go only to the scale detector,
 * and its callbacks forward to ZoomRenderer. A quick single-finger tap whose down point the
 * activity accepts is replayed to FocusRenderer as a focus request.
 */
package com.seldator.magnifierplus.listeners;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.seldator.magnifierplus.CameraActivity;
import com.seldator.magnifierplus.ui.FocusRenderer;
import com.seldator.magnifierplus.ui.ZoomRenderer;

public class PreviewGestures implements ScaleGestureDetector.OnScaleGestureListener {
    @SuppressWarnings("unused")
    private static final String TAG = "PreviewGestures";

    private static final int MODE_NONE = 0;
    private static final int MODE_ALL = 1;
    private static final int MODE_ZOOM = 2;

    private CameraActivity mActivity;
    private ZoomRenderer mZoomRenderer;
    private ScaleGestureDetector mScale;
    private int mMode;
    private MotionEvent mDown;
    private MotionEvent mCurrent;
    private int mTapTimeout;
    private FocusRenderer mFocusRenderer;

    public PreviewGestures(CameraActivity ctx, ZoomRenderer zoom,
                           FocusRenderer focusRenderer) {
        mActivity = ctx;
        mZoomRenderer = zoom;
        mScale = new ScaleGestureDetector(ctx, this);
        mMode = MODE_ALL;
        // Taps may last three times the platform tap timeout, so a platform value of 100 ms would
        // let a touch released within 300 ms count as a tap.
        mTapTimeout = 3 * ViewConfiguration.getTapTimeout();
        mFocusRenderer = focusRenderer;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return mZoomRenderer.onScale(detector);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mMode != MODE_ZOOM) {
            mMode = MODE_ZOOM;
            cancelActivityTouchHandling(mCurrent);
        }
        // Relies on mCurrent, which dispatchTouch sets before any detector call; during a move the
        // scale is accepted without asking the renderer.
        return mCurrent.getActionMasked() == MotionEvent.ACTION_MOVE ||
                mZoomRenderer.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mZoomRenderer.onScaleEnd(detector);
    }

    public boolean dispatchTouch(MotionEvent ev) {
        mCurrent = ev;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDown = MotionEvent.obtain(ev);
            mMode = MODE_ALL;
            if (mZoomRenderer != null) {
                mScale.onTouchEvent(ev);
            }
            // The down event also goes to the activity because it cannot yet be known whether a
            // zoom or a tap follows.
            return mActivity.superDispatchTouchEvent(ev);
        } else if (mMode == MODE_NONE) {
            // After a zoom has ended, the rest of the gesture is left unhandled until the next
            // down event resets the mode.
            return false;
        } else if (mMode == MODE_ZOOM) {
            mScale.onTouchEvent(ev);
            if (mScale.isInProgress()) {
                return true;
            } else if (MotionEvent.ACTION_POINTER_UP == ev.getActionMasked()) {
                mMode = MODE_NONE;
                onScaleEnd(mScale);
                return true;
            }
            return true;
        }

        if (mDown == null) {
            return true;
        }

        // A second finger starts zoom handling at once, switching the mode and cancelling the
        // activity's view of the gesture.
        if (MotionEvent.ACTION_POINTER_DOWN == ev.getActionMasked()) {
            if (mZoomRenderer != null) {
                mScale.onTouchEvent(ev);
                onScaleBegin(mScale);
            }
        } else if (mMode == MODE_ZOOM && !mScale.isInProgress() &&
                MotionEvent.ACTION_POINTER_UP == ev.getActionMasked()) {
            mScale.onTouchEvent(ev);
            onScaleEnd(mScale);
        }

        // Handle scale
        if (mZoomRenderer != null) {
            boolean scaled = mScale.onTouchEvent(ev);
            if (mScale.isInProgress()) {
                cancelActivityTouchHandling(ev);
                return scaled;
            }
        }
        if (MotionEvent.ACTION_UP == ev.getActionMasked()) {
            final long elapsedTime = ev.getEventTime() - mDown.getEventTime();
            if (elapsedTime < mTapTimeout) {
                // The saved down event is sent rather than the up event, because FocusRenderer
                // acts only on ACTION_DOWN coordinates.
                if(mActivity.shouldPassTouchEvent(mDown.getX(), mDown.getY())) {
                    mFocusRenderer.customDispatchTouchEvent(mDown);
                    return true;
                } else {
                    return mActivity.superDispatchTouchEvent(ev);
                }
            } else {
                return mActivity.superDispatchTouchEvent(ev);
            }
        } else {
            return mActivity.superDispatchTouchEvent(ev);
        }
    }

    /**
     * Sends a cancel copy of ev so that views in the activity drop any press or gesture they had
     * started.
     */
    public void cancelActivityTouchHandling(MotionEvent ev) {
        mActivity.superDispatchTouchEvent(makeCancelEvent(ev));
    }

    private MotionEvent makeCancelEvent(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        return cancel;
    }
}
