package com.seldator.magnifierplus;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the live picture of the camera that it is given. The activity is locked to portrait, so
 * the preview is turned by 90 degrees, and its width and height swap against the camera's size.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";
    /**
     * Degrees clockwise that the preview is turned for a portrait display.
     */
    private static final int PORTRAIT_ORIENTATION = 90;

    private Camera mCamera;
    private int mScaledPreviewWidth;
    private int mScaledPreviewHeight;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
        // Centred, so a preview larger than its parent overflows evenly on both sides.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Zero until the first measure. After that it is the size set by onMeasure, which can be
     * larger than the parent.
     */
    public int getScaledPreviewWidth() {
        return mScaledPreviewWidth;
    }

    public int getScaledPreviewHeight() {
        return mScaledPreviewHeight;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface there is nothing to restart on.
        if (holder.getSurface() == null) return;

        // The preview must be stopped before the camera takes the changed surface.
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            // stopPreview throws when the camera is already released. The error is only logged, so
            // the restart still runs.
            Log.d(TAG, "No preview to stop: " + e.getMessage());
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity may already have released the camera on pause.
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            Log.d(TAG, "Camera already released: " + e.getMessage());
        }
    }

    /**
     * Any failure, a released camera included, is only logged, so a surface callback never throws.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            // Set before every start, so a restart after a surface change stays in portrait.
            mCamera.setDisplayOrientation(PORTRAIT_ORIENTATION);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Fills the parent at the preview's aspect ratio. For example, a 640x480 preview turned to
     * portrait in a 1080x1920 parent becomes 1440x1920.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Camera.Size size;
        try {
            // getParameters throws on a released camera. The view then falls back to the parent's
            // size.
            size = mCamera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            size = null;
        }
        // Without a usable preview size, the view takes exactly the size it is offered.
        if (size != null && size.width > 0 && size.height > 0) {
            // Turned to portrait: the camera's height runs across the screen.
            float scale = Math.max(width / (float) size.height, height / (float) size.width);
            width = Math.round(size.height * scale);
            height = Math.round(size.width * scale);
        }
        // Kept so that a still can later be drawn at the same scaled size.
        mScaledPreviewWidth = width;
        mScaledPreviewHeight = height;
        // The measure spec's mode is ignored, so the view can end up larger than the parent, which
        // is why it is centred.
        setMeasuredDimension(width, height);
    }
}
