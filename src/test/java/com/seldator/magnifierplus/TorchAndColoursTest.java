/*
 * Tests the torch and negative-colour controls against the flash and colour-effect modes held in
 * params. Robolectric's package manager reports no flash unless deviceHasFlash turns the feature
 * on, and the tests that need a torch call it before launch. The torch icon, read back through its
 * drawable's resource id, shows the action a press would take: the off icon while the torch is
 * lit.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TorchAndColoursTest extends CameraActivityTestBase {

    private void deviceHasFlash() {
        shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private int torchIcon() {
        ImageButton torch = activity.findViewById(R.id.torch_button);
        return shadowOf(torch.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void torchButtonSwitchesTorchAndKeepsItAcrossPause() {
        deviceHasFlash();
        launch();

        click(R.id.torch_button);
        assertEquals("torch", params.getFlashMode());
        assertEquals(R.drawable.ic_flashlight_off_mod, torchIcon());

        // The flash is turned off behind the app's back before the pause and resume. Finding torch
        // again afterwards shows that the activity keeps the torch state itself and sets it again
        // on resume.
        params.setFlashMode("off");
        controller.pause().resume();
        assertEquals("torch", params.getFlashMode());

        click(R.id.torch_button);
        assertEquals("off", params.getFlashMode());
        assertEquals(R.drawable.ic_flashlight_on_mod, torchIcon());
    }

    @Test
    public void torchOnStartPreferenceLightsTheTorch() {
        setPref("torch_onstart", true);
        launch();
        assertEquals("torch", params.getFlashMode());
        assertEquals(R.drawable.ic_flashlight_off_mod, torchIcon());
    }

    @Test
    public void noFlashShowsToast() {
        launch();
        click(R.id.torch_button);
        assertEquals("off", params.getFlashMode());
        assertEquals(activity.getString(R.string.flash_not_available_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captureWithTorchFiresTheFlashAndBackRestoresTheTorch() {
        deviceHasFlash();
        launch();
        click(R.id.torch_button);

        click(R.id.freeze_image_button);
        // With the torch lit, a capture switches the flash to on for the shot, and back returns it
        // to torch.
        assertEquals("on", params.getFlashMode());

        activity.onBackPressed();
        assertEquals("torch", params.getFlashMode());
    }

    @Test
    public void contrastButtonTogglesNegativeColours() {
        launch();
        click(R.id.contrast_button);
        assertEquals("negative", params.getColorEffect());
        click(R.id.contrast_button);
        assertEquals("none", params.getColorEffect());
    }

    @Test
    public void noNegativeColoursShowsToast() {
        // Removing the supported-effects entry before launch leaves the camera without a negative
        // effect, so the button answers with a toast instead.
        params.remove("effect-values");
        launch();
        click(R.id.contrast_button);
        assertEquals(activity.getString(R.string.no_negative_mode_support),
                ShadowToast.getTextOfLatestToast());
    }
}
