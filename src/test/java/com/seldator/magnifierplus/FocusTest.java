/*
 * Drives the camera screen's focus handling through touches and buttons, then checks the result in
 * two places: the focus overlay's private fields, read by reflection, and the focus mode recorded
 * in params. Each test launches the activity first. Robolectric's camera shadow stands in for the
 * hardware. Its hasRequestedAutoFocus shows whether a focus run began, and invokeAutoFocusCallback
 * hands over a result, so the test can see what the app does after success or failure.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.seldator.magnifierplus.ui.FocusRenderer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FocusTest extends CameraActivityTestBase {

    /**
     * Looked up on each call, so it always reads the overlay of the activity that the latest
     * launch created.
     */
    private FocusRenderer renderer() {
        return activity.findViewById(R.id.focus_renderer);
    }

    /**
     * Halfway down the preview container and 40 pixels in from its left edge. The height is only
     * known after layout, so this must be called after launch.
     */
    private float[] previewPoint() {
        View preview = activity.findViewById(R.id.camera_preview);
        return new float[]{40, preview.getHeight() / 2f};
    }

    @Test
    public void tapFocusesOnceAtTheTapThenFocusesContinuously() {
        launch();
        float[] point = previewPoint();

        tap(point[0], point[1], 50);

        // Both sides are cut to int, since the field holds a whole pixel while the tap point is a
        // float.
        assertEquals((int) point[0], (int) ReflectionHelpers.getField(renderer(), "mFocusX"));
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer(), "mVisible"));
        assertEquals("auto", params.getFocusMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // Success is handed over by hand. The mode was still auto above and becomes continuous
        // only once this callback has run.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer(), "mFocused"));
        assertEquals("continuous-picture", params.getFocusMode());
    }

    @Test
    public void longPressOrTapOnTheControlsIsNoFocusTap() {
        launch();
        float[] point = previewPoint();
        // The 1000 here, against 50 for a plain tap, makes this the long press that the test name
        // refers to.
        tap(point[0], point[1], 1000);
        float[] controls = centreOf(R.id.camera_controls);
        // A short tap at the same x but on the controls' vertical centre. Neither this tap nor the
        // long press may start a focus run.
        tap(40, controls[1], 50);

        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals("continuous-picture", params.getFocusMode());
    }

    @Test
    public void focusButtonFocusesTheCentreAndShowsFailure() {
        launch();
        click(R.id.focus_button);

        // The button focuses the centre, so the expected x is half the overlay's width, cut by
        // integer division. A width of 721 gives 360.
        assertEquals(renderer().getWidth() / 2, (int) ReflectionHelpers.getField(renderer(), "mFocusX"));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        shadowOf(camera()).invokeAutoFocusCallback(false, camera());
        assertFalse(ReflectionHelpers.<Boolean>getField(renderer(), "mFocused"));
        assertEquals(2, (int) ReflectionHelpers.getField(renderer(), "mState"));
        assertEquals("continuous-picture", params.getFocusMode());
    }

    @Test
    public void lockHoldsFocusWarnsOnTapAndUnlockResumesContinuousFocus() {
        launch();
        View lock = activity.findViewById(R.id.lock_focus_button);

        click(R.id.lock_focus_button);
        assertEquals("fixed", params.getFocusMode());
        assertEquals(activity.getString(R.string.locked_focus), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_lock_open,
                shadowOf(((android.widget.ImageButton) lock).getDrawable()).getCreatedFromResId());

        float[] point = previewPoint();
        // While focus is locked, a press gives a warning toast and animates the lock button, yet a
        // focus run still follows. After its success the mode stays auto rather than returning to
        // continuous as it does when unlocked.
        press(point[0], point[1], 50);
        assertEquals(activity.getString(R.string.refocus_while_locked),
                ShadowToast.getTextOfLatestToast());
        assertNotNull(lock.getAnimation());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals("auto", params.getFocusMode());

        // Unlocking brings back continuous focus and reports it with its own toast.
        click(R.id.lock_focus_button);
        assertEquals("continuous-picture", params.getFocusMode());
        assertEquals(activity.getString(R.string.auto_focusing_toast),
                ShadowToast.getTextOfLatestToast());
    }
}
