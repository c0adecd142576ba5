/*
 * Checks the first-launch tutorial. With showTutorial(true), launch shows a chain of six tap
 * targets, and each one is cleared by tapping the view it points at. Afterwards the show_tutorial
 * flag in the CameraActivity preferences is false, and a later launch shows no tutorial.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Test;

public class TutorialTest extends CameraActivityTestBase {

    /**
     * Looks for a tap target among the direct children of the window's decor view. Null means that
     * no tutorial step is showing.
     */
    private View tapTarget() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) return decor.getChildAt(i);
        }
        return null;
    }

    @Test
    public void firstLaunchWalksThroughSixStepsOnce() {
        showTutorial(true);
        launch();

        int[] steps = {R.id.hide_ui_button, R.id.torch_button, R.id.freeze_image_button,
                R.id.lock_focus_button, R.id.info_fabe, R.id.settings_button};
        for (int step : steps) {
            View target = tapTarget();
            assertNotNull(target);
            float[] centre = centreOf(step);
            tap(centre[0], centre[1], 50);
            // The identity check shows that each tap removed or replaced the step instead of
            // leaving it up.
            assertFalse(target == tapTarget());
        }
        assertNull(tapTarget());
        assertFalse(context.getSharedPreferences("CameraActivity", Context.MODE_PRIVATE)
                .getBoolean("show_tutorial", true));

        // Finishing and launching again checks that the cleared flag keeps the tutorial from
        // coming back.
        activity.finish();
        launch();
        assertNull(tapTarget());
    }
}
