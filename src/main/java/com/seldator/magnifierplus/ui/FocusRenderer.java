/*
 * Draws an autofocus indicator made of an outer circle plus four short ticks and two arcs, all
 * rotated by mDialAngle. showStart, or focusCenter for the view centre, spins the dial from 67
 * degrees through a random offset and sets the focusing state. onAutoFocus then calls showSuccess
 * or showFail, which spin the dial back to 67 degrees, switch to the finishing state and tint the
 * ticks and arcs by the result. When that closing spin ends, a hide is posted 200 ms later that
 * hides the indicator, re-centres it and returns it to idle. PreviewGestures feeds tap down events
 * through customDispatchTouchEvent, and the listener hears each focus start and end.
 */
package com.seldator.magnifierplus.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.seldator.magnifierplus.R;

public class FocusRenderer extends View {

    private static final int DIAL_HORIZONTAL = 157;
    private static final int SCALING_UP_TIME = 600;
    private static final int SCALING_DOWN_TIME = 100;
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FINISHING = 2;
    private static final int DISAPPEAR_TIMEOUT = 200;

    private Paint mFocusPaint;
    private RectF mCircle;
    private RectF mDial;

    private int mSuccessColor;
    private int mFailColor;

    private int mStartAnimationAngle;
    private int mCenterX;
    private int mCenterY;
    private int mInnerOffset;
    // variable for animation
    private volatile int mState;
    /**
     * Current dial rotation in degrees, written by RotationAnimation on every frame and read by
     * drawFocus.
     */
    private int mDialAngle;
    private int mCircleSize;
    private int mOuterStroke;
    private int mInnerStroke;
    private int mRadius;
    private int mFocusX;
    private int mFocusY;
    private boolean mFocused;
    private boolean mVisible;
    private Point mPoint1;
    private Point mPoint2;

    private OnFocusChangedListener mListener;
    private Runnable mDisappear = new Disappear();
    private Animation.AnimationListener mEndAction = new EndAction();
    private RotationAnimation mAnimation = new RotationAnimation();
    private boolean mTapMode;
    private int mTouchSlopSquared;
    private Point mDown;
    private volatile boolean mFocusCancelled;
    private boolean mOpening;

    public FocusRenderer(Context context) {
        this(context, null);
    }

    public FocusRenderer(Context context, AttributeSet attribute) {
        this(context, attribute, 0);
    }

    public FocusRenderer(Context context, AttributeSet attribute, int style) {
        super(context, attribute, style);
        init(context);
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        postInvalidate();
    }

    public void setOnFocusChangeListener(OnFocusChangedListener listener) {
        mListener = listener;
    }

    private void init(Context context) {
        setVisible(false);
        Resources resources = context.getResources();
        mRadius = resources.getDimensionPixelSize(R.dimen.pie_radius_start);
        // The outer circle radius is the start radius minus the focus offset dimension.
        mCircleSize = mRadius - resources.getDimensionPixelSize(R.dimen.focus_radius_offset);
        mFocusPaint = new Paint();
        mFocusPaint.setAntiAlias(true);
        mFocusPaint.setColor(0xffffffff);
        mFocusPaint.setStyle(Paint.Style.STROKE);

        mSuccessColor = 0xFF00FF00;
        mFailColor = 0xFFFF0000;
        mCircle = new RectF();
        mDial = new RectF();
        mPoint1 = new Point();
        mPoint2 = new Point();

        mInnerOffset = resources.getDimensionPixelSize(R.dimen.focus_inner_offset);
        mOuterStroke = resources.getDimensionPixelSize(R.dimen.focus_outer_stroke);
        mInnerStroke = resources.getDimensionPixelSize(R.dimen.focus_inner_stroke);
        mState = STATE_IDLE;

        mTouchSlopSquared = ViewConfiguration.get(context).getScaledTouchSlop();
        mTouchSlopSquared = mTouchSlopSquared * mTouchSlopSquared;
        mDown = new Point();
    }

    private void update() {
        invalidate();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // Centres are in the view's own coordinates, so they are half its width and height; each
        // layout pass also moves the focus back to the centre.
        mCenterX = (r - l) / 2;
        mCenterY = (b - t) / 2;
        mFocusX = mCenterX;
        mFocusY = mCenterY;
        setCircle(mCenterX, mCenterY);
    }

    private void setCircle(int x, int y) {
        // Example: with a circle size of 50 and an inner offset of 10 at (100, 100), mCircle spans
        // 50 to 150 and mDial spans 60 to 140 on both axes.
        mCircle.set(x - mCircleSize, y - mCircleSize,
                x + mCircleSize, y + mCircleSize);
        mDial.set(x - mCircleSize + mInnerOffset, y - mCircleSize + mInnerOffset,
                x + mCircleSize - mInnerOffset, y + mCircleSize - mInnerOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mVisible) {
            return;
        }
        drawFocus(canvas);
    }

    public boolean customDispatchTouchEvent(MotionEvent evt) {
        // Only ACTION_DOWN moves the circle and starts focus; every event is reported as consumed.
        if (evt.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mFocusX = (int) evt.getX();
            mFocusY = (int) evt.getY();
            setCircle(mFocusX, mFocusY);
            showStart();
            if(mListener != null) {
                mListener.onAutoFocusStart();
            }
        }
        return true;
    }

    public void focusCenter() {
        mFocusX = getWidth() / 2;
        mFocusY = getHeight() / 2;
        mFocused = false;
        // The spin starts at 67 degrees and ends between 7 and 126 degrees, since getRandomRange
        // yields -60 to 59 after truncation.
        mStartAnimationAngle = 67;
        int range = getRandomRange();
        setCircle(getWidth() / 2, getHeight() / 2);
        startAnimation(SCALING_UP_TIME, false, mStartAnimationAngle,
                mStartAnimationAngle + range);
        mState = STATE_FOCUSING;
        update();
        if(mListener != null) {
            mListener.onAutoFocusStart();
        }
    }

    public void showStart() {
        mFocused = false;
        mStartAnimationAngle = 67;
        int range = getRandomRange();
        // Unlike focusCenter, this keeps the current focus point and leaves notifying the listener
        // to the caller.
        startAnimation(SCALING_UP_TIME, false, mStartAnimationAngle,
                mStartAnimationAngle + range);
        mState = STATE_FOCUSING;
        update();
    }

    public void showSuccess() {
        if (mState == STATE_FOCUSING) {
            // Only a focusing indicator finishes: it spins from the current dial angle back to the
            // start angle in 100 ms, with the end listener that schedules the hide attached.
            startAnimation(SCALING_DOWN_TIME, true, mStartAnimationAngle);
            mState = STATE_FINISHING;
            mFocused = true;
        }
        update();
    }

    public void showFail() {
        if (mState == STATE_FOCUSING) {
            // Same closing spin as showSuccess; mFocused set to false selects the fail colour.
            startAnimation(SCALING_DOWN_TIME, true, mStartAnimationAngle);
            mState = STATE_FINISHING;
            mFocused = false;
        }
        update();
    }

    // Random angle offset in the range [-60, 60)
    private int getRandomRange() {
        return (int) (Math.random() * 120.0 - 60.0);
    }

    public void drawFocus(Canvas canvas) {
        mFocusPaint.setStrokeWidth(mOuterStroke);
        // The outer circle is drawn before the colour changes, so it keeps the paint's base colour
        // in every state.
        canvas.drawCircle(mFocusX, mFocusY, mCircleSize, mFocusPaint);
        int color = mFocusPaint.getColor();
        if (mState == STATE_FINISHING) {
            mFocusPaint.setColor(mFocused ? mSuccessColor : mFailColor);
        }
        mFocusPaint.setStrokeWidth(mInnerStroke);
        drawLine(canvas, mDialAngle, mFocusPaint);
        // Ticks sit at the dial angle and at 45, 180 and 225 degrees beyond it; the arcs below
        // join each pair, because they are drawn from 0 to 45 and from 180 to 225 on a canvas
        // rotated by the dial angle.
        drawLine(canvas, mDialAngle + 45, mFocusPaint);

        drawLine(canvas, mDialAngle + 180, mFocusPaint);
        drawLine(canvas, mDialAngle + 225, mFocusPaint);
        canvas.save();
        canvas.rotate(mDialAngle, mFocusX, mFocusY);
        canvas.drawArc(mDial, 0, 45, false, mFocusPaint);
        canvas.drawArc(mDial, 180, 45, false, mFocusPaint);
        canvas.restore();

        // Restoring the colour keeps the result tint from carrying over into the next frame's
        // outer circle.
        mFocusPaint.setColor(color);
    }


    private void drawLine(Canvas canvas, int degree, Paint paint) {
        // Each tick runs outward from the dial edge by a third of the inner offset; with a circle
        // size of 50 and an offset of 12 it spans radius 38 to 42.
        convertCart(degree, mCircleSize - mInnerOffset, mPoint1);
        convertCart(degree, mCircleSize - mInnerOffset + (mInnerOffset / 3), mPoint2);
        canvas.drawLine(mPoint1.x + mFocusX, mPoint1.y + mFocusY,
                mPoint2.x + mFocusX, mPoint2.y + mFocusY,
                paint);
    }

    private static void convertCart(int degree, int radius, Point outP) {
        degree = degree % 360;
        double radian = Math.PI * degree / 180.0;
        // Example: degree 90 at radius 40 gives a cosine near zero and a sine of one, so outP
        // becomes (0, 40); adding 0.5 before the cast rounds positive coordinates.
        outP.x = (int) (Math.cos(radian) * radius + 0.5);
        outP.y = (int) (Math.sin(radian) * radius + 0.5);
    }

    private void startAnimation(long duration, boolean reset, float toScale) {
        // The closing spin starts from wherever the dial currently is, so the dial does not jump
        // when an opening spin is cut short.
        startAnimation(duration, reset, mDialAngle, toScale);
    }

    private void startAnimation(long duration, boolean reset,
                                float fromScale, float toScale) {
        // Every new spin makes the indicator visible again.
        setVisible(true);
        // A new spin cancels a hide still queued from the last result.
        removeCallbacks(mDisappear);
        mAnimation.reset();
        mAnimation.setDuration(duration);
        mAnimation.setScale(fromScale, toScale);
        // Only closing spins carry EndAction, so only they schedule the hide.
        mAnimation.setAnimationListener(reset ? mEndAction : null);
        startAnimation(mAnimation);
        update();
    }

    public void onAutoFocus(boolean focused, boolean shutterButtonPressed) {
        Log.d("FocusRenderer", "focused: " + focused);
        // A result that arrives outside the focusing state changes nothing on screen, but the
        // listener still hears the end.
        if (mState == STATE_FOCUSING) {
            if (focused) {
                showSuccess();
            } else {
                showFail();
            }
        }
        if (mListener != null) {
            mListener.onAutoFocusEnd();
        }
    }

    private class Disappear implements Runnable {
        /**
         * Returns the indicator to its initial state: hidden, centred on the view and idle.
         */
        public void run() {
            setVisible(false);
            mFocusX = mCenterX;
            mFocusY = mCenterY;
            mState = STATE_IDLE;
            setCircle(mFocusX, mFocusY);
            mFocused = false;
        }
    }

    public interface OnFocusChangedListener {
        public void onAutoFocusStart();

        public void onAutoFocusEnd();
    }

    private class RotationAnimation extends Animation {
        private float mFrom = 1f;
        private float mTo = 1f;

        public RotationAnimation() {
            // Keeps the final state after the animation ends.
            setFillAfter(true);
        }

        public void setScale(float from, float to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation truncated to whole degrees: from 67 to 100 at half time gives
            // 83.5, stored as 83. The transformation t is left unchanged, so only the dial angle
            // moves and the view itself is not transformed.
            float angle = mFrom + (mTo - mFrom) * interpolatedTime;
            mDialAngle = (int) angle;
            update();
        }
    }

    private class EndAction implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            // Posts the hide 200 ms after the closing spin unless focus was cancelled.
            if (!mFocusCancelled) {
                postDelayed(mDisappear, DISAPPEAR_TIMEOUT);
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }
}
