/*
 * Tests the two ways to zoom, pinching the preview and dragging the zoom bar, and checks that
 * params, the bar and the zoom overlay agree. The camera here has 30 zoom steps and the bar runs
 * from 0 to 100, so a zoom z shows as progress z*100/30.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.seldator.magnifierplus.ui.ZoomRenderer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ZoomTest extends CameraActivityTestBase {

    private ZoomRenderer renderer() {
        return activity.findViewById(R.id.zoom_renderer);
    }

    @Test
    public void pinchOutwardZoomsInAndMovesTheBar() {
        launch();
        SeekBar bar = activity.findViewById(R.id.zoom_bar);

        // The zoom stops at the camera's maximum.
        pinch(activity.findViewById(R.id.camera_preview), 50, 200);
        assertEquals(30, params.getZoom());
        assertEquals(100, bar.getProgress());
        // The overlay holds the zoom as a percentage too, 100 at the maximum.
        assertEquals(100f, ReflectionHelpers.<Float>getField(renderer(), "mZoomValue"), 0.01f);
        // Zooming must leave continuous focus in place.
        assertEquals("continuous-picture", params.getFocusMode());

        pinch(activity.findViewById(R.id.camera_preview), 200, 100);
        assertTrue("zoom " + params.getZoom(), params.getZoom() < 30);
        // Integer division drops the fraction, so a zoom of 20 gives 2000/30 = 66.
        assertEquals(params.getZoom() * 100 / 30, bar.getProgress());
    }

    @Test
    public void draggingTheBarSetsTheZoom() {
        launch();
        SeekBar bar = activity.findViewById(R.id.zoom_bar);
        // The touch points are in window coordinates. x runs along the bar's track between its
        // left and right padding, and y is the bar's vertical middle.
        int[] location = new int[2];
        bar.getLocationInWindow(location);
        float y = location[1] + bar.getHeight() / 2f;
        float left = location[0] + bar.getPaddingLeft();
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();

        long down = SystemClock.uptimeMillis();
        // The finger goes down at the middle of the track, then moves to 70% and on to the right
        // end. The overlay must show while the finger is down and be hidden once the up event has
        // been handled.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left + width / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, left + width * 0.7f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_MOVE, left + width, y, 0));
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer(), "mVisible"));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, left + width, y, 0));
        idle();

        // Ending at the right end of the track gives full progress and the maximum zoom of 30.
        assertEquals(100, bar.getProgress());
        assertEquals(30, params.getZoom());
        assertFalse(ReflectionHelpers.<Boolean>getField(renderer(), "mVisible"));
    }

    @Test
    public void zoomBarPreferenceHidesTheBar() {
        setPref("zoom_bar_visibility_enabled", false);
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.zoom_container).getVisibility());
    }
}
