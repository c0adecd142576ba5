/*
 * Covers opening and keeping the live preview. The tests check the default zoom, focus and torch
 * on launch, the message shown when the camera can't be opened, and releasing the camera on pause
 * with one preview attached again on resume. They also check recovery when reading the parameters
 * fails. Two nested Robolectric shadows replace parts of android.hardware.Camera and are switched
 * on for single tests through @Config.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

public class LiveMagnifierTest extends CameraActivityTestBase {

    /**
     * Makes Camera.open throw, as it does when the camera is held elsewhere, so the activity never
     * gets a camera.
     */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Implements(Camera.class)
    public static class FailingParameters extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances itself. The test sets the flag,
         * and getParameters clears it before throwing, so exactly one call fails and the reopened
         * camera reads its parameters normally.
         */
        static boolean fail;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            if (fail) {
                fail = false;
                throw new RuntimeException("Camera is in a bad state");
            }
            return super.getParameters();
        }
    }

    @Test
    public void launchPreviewsAtDefaultZoomWithContinuousFocusAndTorchOff() {
        launch();
        surfaceUp();

        ViewGroup container = activity.findViewById(R.id.camera_preview);
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        // zoom_values "2": half of the 30 zoom steps
        assertEquals(15, params.getZoom());
        // Bar progress is a percentage of the maximum zoom, so 15 of 30 steps gives 50.
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.zoom_bar)).getProgress());
        assertEquals("continuous-picture", params.getFocusMode());
        assertEquals("off", params.getFlashMode());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_in_use_textview).getVisibility());
    }

    @Test
    public void defaultZoomFollowsItsPreferences() {
        // With "4" the zoom reaches the maximum of 30 steps, against 15 for the default "2".
        setPref("zoom_values", "4");
        launch();
        assertEquals(30, params.getZoom());

        // The preference is changed between pause and resume, and with default zoom turned off the
        // resumed preview starts at zoom 0.
        controller.pause();
        setPref("default_zoom_enabled", false);
        controller.resume();
        idle();
        assertEquals(0, params.getZoom());
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraInUseShowsMessageAndLeavesTouchesToTheViews() {
        launch();

        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.camera_in_use_textview).getVisibility());
        // No preview view is attached when the camera could not be opened.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildCount());

        float[] settings = centreOf(R.id.settings_button);
        // The tap must still reach the settings button and open settings, so touches are not
        // swallowed when there is no camera.
        tap(settings[0], settings[1], 50);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeAttachesOnePreview() {
        launch();
        Camera camera = camera();
        controller.pause();

        // Pause must release the camera and leave camera() with nothing, and it must remove the
        // preview view. Resume then adds exactly one preview, so preview views don't pile up over
        // pause cycles.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        ViewGroup container = activity.findViewById(R.id.camera_preview);
        assertEquals(0, container.getChildCount());

        controller.resume();
        assertEquals(1, container.getChildCount());
        assertFalse(shadowOf(camera()).isReleased());
    }

    @Test
    @Config(shadows = FailingParameters.class)
    public void unreadableParametersReopenTheCameraWithOnePreview() {
        launch();
        Camera broken = camera();
        // Arms the one-shot failure, so that the parameter read made by the contrast click hits
        // it.
        FailingParameters.fail = true;
        click(R.id.contrast_button);

        // The broken camera is released and replaced by exactly one new preview. The new camera
        // ends with no colour effect and continuous focus, so the failed click leaves no negative
        // effect behind.
        assertTrue(shadowOf(broken).isReleased());
        ViewGroup container = activity.findViewById(R.id.camera_preview);
        assertEquals(1, container.getChildCount());
        assertFalse(shadowOf(camera()).isReleased());
        assertEquals("none", params.getColorEffect());
        assertEquals("continuous-picture", params.getFocusMode());
    }
}
