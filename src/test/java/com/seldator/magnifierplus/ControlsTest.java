/*
 * Checks CameraActivity's controls end to end: the hide button's slide away and back, the info
 * button's labels, a settings round trip through SettingsActivity, brightness and haptic
 * preferences applied on resume, and the brightness restored on destroy. Every test launches
 * through the base class. The settings test pauses and stops the activity, changes preferences in
 * a SettingsActivity built from the started intent, then restarts and resumes so the activity
 * reads them again.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.seldator.magnifierplus.ui.FabIconAnimator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ControlsTest extends CameraActivityTestBase {

    /**
     * Returns whichever bottom anchor is set, top-of-view first, so it works in both layouts.
     */
    private int hideButtonBottomAnchor() {
        View hide = activity.findViewById(R.id.hide_ui_button);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) hide.getLayoutParams();
        return params.bottomToTop != ConstraintLayout.LayoutParams.UNSET
                ? params.bottomToTop : params.bottomToBottom;
    }

    @Test
    public void hideButtonSlidesControlsAwayAndBack() {
        launch();
        View controls = activity.findViewById(R.id.camera_controls);
        View fabs = activity.findViewById(R.id.floating_button_container);

        click(R.id.hide_ui_button);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, fabs.getVisibility());
        // Hidden, the button anchors to the overlay instead of the floating buttons.
        assertEquals(R.id.camera_ui_overlay, hideButtonBottomAnchor());

        click(R.id.hide_ui_button);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, fabs.getVisibility());
        // The slide back must end at zero offset; click idles long enough for it to finish.
        assertEquals(0f, controls.getTranslationY(), 0f);
        assertEquals(R.id.floating_button_container, hideButtonBottomAnchor());
    }

    @Test
    public void infoButtonShowsAndHidesEveryLabel() {
        launch();
        int[] fabs = {R.id.info_fabe, R.id.focus_button, R.id.contrast_button,
                R.id.settings_button, R.id.buy_button, R.id.hide_ui_button};
        int[] captions = {R.id.freeze_image_button_textview, R.id.torch_button_textview,
                R.id.lock_focus_button_textview};

        click(R.id.info_fabe);
        for (int id : fabs) assertTrue(((FabIconAnimator) activity.findViewById(id)).isExtended());
        // The three image buttons show captions instead of extending.
        for (int id : captions) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

        click(R.id.info_fabe);
        for (int id : fabs) assertFalse(((FabIconAnimator) activity.findViewById(id)).isExtended());
        for (int id : captions) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsChangesTakeEffectOnReturn() {
        launch();
        click(R.id.settings_button);
        // Robolectric only records the started intent, so the test builds SettingsActivity from
        // it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Paused and stopped first, so restart and resume follow the activity's return path.
        controller.pause().stop();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent)
                .setup().get();
        ((CheckBoxPreference) settings.findPreference("zoom_bar_visibility_enabled")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("keep_screen_on_enabled")).setChecked(false);
        ((ListPreference) settings.findPreference("zoom_values")).setValue("4");
        // Closed before the camera activity returns, as leaving settings would.
        settings.finish();
        controller.restart().resume();
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.zoom_container).getVisibility());
        assertFalse(activity.findViewById(R.id.camera_preview).getKeepScreenOn());
        // The test expects the "4" zoom choice to put the camera at index 30, the max-zoom set in
        // the base class.
        assertEquals(30, params.getZoom());
    }

    @Test
    public void brightnessAndHapticPreferencesApplyOnResume() {
        // Granted before launch so the brightness preference is tested with the permission
        // present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        setPref("max_brightness_enabled", true);
        setPref("haptic_feedback_enabled", false);
        launch();

        // 1 is the window's full brightness.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertFalse(activity.findViewById(R.id.torch_button).isHapticFeedbackEnabled());
    }

    @Test
    public void destroyRestoresTheSavedBrightnessLevelButNotTheMode() {
        // Stored on a 0 to 255 scale, so destroy is expected to set 128 / 255, about 0.502.
        setPref("old_brightness_pref", 128);
        launch();
        controller.pause().stop().destroy();

        assertEquals(128 / 255f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The default -1 shows the brightness mode setting was never written.
        assertEquals(-1, Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }
}
