/*
 * Base for CameraActivity tests under Robolectric. Before each test it clears any staged purchase,
 * gives camera 0 parameters with 31 zoom ratios, a negative effect, torch and three focus modes,
 * and turns the tutorial off. Tests call launch first, which sets controller and activity; every
 * helper after it needs activity set. The touch helpers dispatch MotionEvents in window
 * coordinates through the activity, and idle runs the main looper one second ahead so posted work
 * and animations finish.
 */
package com.seldator.magnifierplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Starts CameraActivity as Android does, on a camera that can zoom, focus continuously, light a
 * torch and show negative colours, and drives it with touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraActivityTestBase {

    protected Context context;
    protected Camera.Parameters params;
    protected ActivityController<CameraActivity> controller;
    protected CameraActivity activity;

    @Before
    public void setUpCamera() {
        context = RuntimeEnvironment.getApplication();
        // Tests that want a purchase stage one themselves after this.
        BillingClient.setPurchaseForTest(null);
        // The camera's parameters are kept for its id, so the app's camera gets these.
        Camera camera = Camera.open(0);
        // Kept so tests can read what the activity set, such as the zoom index.
        params = camera.getParameters();
        params.set("zoom-supported", "true");
        // Zoom indexes then run from 0 to 30.
        params.set("max-zoom", "30");
        StringBuilder ratios = new StringBuilder("100");
        // Index i gets ratio 100 + 10i, so 31 entries from 100 to 400, one per index from 0 to
        // max-zoom.
        for (int i = 1; i <= 30; i++) ratios.append(',').append(100 + i * 10);
        params.set("zoom-ratios", ratios.toString());
        params.set("effect-values", "none,negative");
        params.setColorEffect("none");
        shadowOf(params).setSupportedFlashModes("off", "torch");
        shadowOf(params).setSupportedFocusModes("auto", "continuous-picture", "fixed");
        // Released so the activity can open the camera itself.
        camera.release();
        // Tests that want the tutorial call showTutorial(true) before launch.
        showTutorial(false);
    }

    protected void showTutorial(boolean show) {
        // A separate preferences file named "CameraActivity", not the default one; commit writes
        // at once, so the value is there before launch.
        context.getSharedPreferences("CameraActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("show_tutorial", show).commit();
    }

    protected void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Chosen by runtime type; anything not Boolean or Integer is cast to String, so a Long or
        // Float throws ClassCastException.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    protected CameraActivity launch() {
        // The controller is kept so tests can later pause, stop, restart or destroy the same
        // activity.
        controller = Robolectric.buildActivity(CameraActivity.class).create().start().resume()
                .visible();
        activity = controller.get();
        idle();
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected Camera camera() {
        // Reads the activity's private field by name, so a rename breaks every caller.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    /** The window reports the preview's surface as created. */
    protected void surfaceUp() {
        View preview = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) preview)
                .getFakeSurfaceHolder();
        // Every registered callback runs, the preview's included, as when the window creates the
        // surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Clicks a floating button or an image button. */
    protected void click(int id) {
        View view = activity.findViewById(id);
        // A floating button takes clicks on its child with id fab; a plain button clicks itself.
        View fab = view.findViewById(R.id.fab);
        (fab != null ? fab : view).performClick();
        idle();
    }

    protected void tap(float x, float y, long pressMillis) {
        press(x, y, pressMillis);
        idle();
    }

    /** A press without waiting for what it starts. */
    protected void press(float x, float y, long pressMillis) {
        // The press length lives only in the event times; the clock does not move and nothing
        // posted runs until the caller idles.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + pressMillis,
                MotionEvent.ACTION_UP, x, y, 0));
    }

    protected float[] centreOf(int id) {
        View view = activity.findViewById(id);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates, as dispatchTouchEvent on the activity expects.
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /** Two fingers at the centre of the view move from the one distance to the other. */
    protected void pinch(View target, float fromHalf, float toHalf) {
        float x = target.getWidth() / 2f;
        float y = target.getHeight() / 2f;
        int[] location = new int[2];
        target.getLocationInWindow(location);
        x += location[0];
        y += location[1];
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        // The first finger goes down alone at the upper point; the second joins at pointer index
        // 1, placed in the action's bits from 8 up.
        send(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y - fromHalf, 0));
        send(pointers(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), props, x, y, fromHalf));
        // Ten moves 20 ms apart, each a linear step of the half-distance: from 100 to 300 they
        // give 120, 140, and so on to 300.
        for (int step = 1; step <= 10; step++) {
            send(pointers(down, 10 + step * 20, MotionEvent.ACTION_MOVE, props, x, y,
                    fromHalf + (toHalf - fromHalf) * step / 10));
        }
        // The second finger lifts at 300 ms, then the first alone at 320 ms.
        send(pointers(down, 300, MotionEvent.ACTION_POINTER_UP | (1 << 8), props, x, y, toHalf));
        send(MotionEvent.obtain(down, down + 320, MotionEvent.ACTION_UP, x, y - toHalf, 0));
        idle();
    }

    private static MotionEvent pointers(long down, long after, int action,
                                        MotionEvent.PointerProperties[] props, float x, float y,
                                        float half) {
        // Fingers sit straight above and below the centre, so the span is twice the half-distance.
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y - half;
        coords[1].x = x;
        coords[1].y = y + half;
        // Precision 1 on x and y; meta state, buttons, device, edge flags, source and flags are 0.
        return MotionEvent.obtain(down, down + after, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void send(MotionEvent event) {
        activity.dispatchTouchEvent(event);
    }
}
