/*
 * Checks the capture path and its saving. Capturing shows a rotated still in a zoomable image
 * view, hides the live controls and the preview, and leaves one temporary image file in the cache
 * directory. A save prompt then writes a MediaStore row on yes and nothing on no. Auto-save writes
 * straight after the capture, and a denied write permission leads to the app's settings page. The
 * helpers read the results from Robolectric's records: the matrix the still's bitmap was created
 * from, and the content resolver's insert log.
 */
package com.seldator.magnifierplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.seldator.magnifierplus.ui.ZoomImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class FreezeAndSaveTest extends CameraActivityTestBase {

    /**
     * A rotation by θ puts cos θ in MSCALE_X and sin θ in MSKEW_Y, so atan2(sin, cos) gives θ back
     * in degrees. For 90° that is atan2(1, 0) = 90. A uniform scale in the same matrix multiplies
     * both values equally and cancels out.
     */
    private float rotationOfStill() {
        ZoomImageView still = activity.findViewById(R.id.frozen_image);
        Bitmap bitmap = ((BitmapDrawable) still.getDrawable()).getBitmap();
        float[] values = new float[9];
        shadowOf(bitmap).getCreatedFromMatrix().getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /**
     * Keeps only inserts into the shared images table, so other inserts made through the resolver
     * are not counted as saved pictures.
     */
    private List<ContentValues> savedImages() {
        return shadowOf(activity.getContentResolver())
                .getInsertStatements().stream()
                .filter(s -> s.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                .map(s -> s.getContentValues()).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Opens the save prompt and checks its title to be sure it is the right dialog. It then
     * presses the given button and calls the test base's idle before the caller checks anything.
     */
    private void answerSaveDialog(int button) {
        click(R.id.image_save_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.save_image_prompt), ((android.widget.TextView)
                dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void captureFreezesTheRotatedStillAndBackReturnsToThePreview() {
        launch();
        surfaceUp();
        click(R.id.freeze_image_button);

        ZoomImageView still = activity.findViewById(R.id.frozen_image);
        assertEquals(View.VISIBLE, still.getVisibility());
        assertEquals(90f, rotationOfStill(), 0.01f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_controls).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_save_button).getVisibility());
        // The capture must leave exactly one non-empty file with this prefix in the cache
        // directory.
        File[] temp = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("MagnifierPlus_IMG_"));
        assertEquals(1, temp.length);
        assertTrue(temp[0].length() > 0);

        // The pinch must raise the still's matrix scale by more than half. No exact factor is
        // asserted, so limits or easing in the view do not break the test.
        float before = scaleOf(still);
        pinch(still, 50, 200);
        assertTrue(scaleOf(still) > before * 1.5f);

        // Back arrives as a down and up pair, as a real key press does. The last check makes sure
        // that back closed the still rather than finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.INVISIBLE, still.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_controls).getVisibility());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(!activity.isFinishing());
    }

    /**
     * Reads only the x scale, which equals the zoom as long as the image matrix itself holds no
     * rotation.
     */
    private static float scaleOf(ZoomImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void rotationPreferenceTurnsTheStill() {
        // Set before launch, so the value is already in place when the activity starts.
        setPref("rotation_values", "180");
        launch();
        click(R.id.freeze_image_button);
        // atan2 returns values in the range -180 to 180, so a half turn can come out as either 180
        // or -180. The absolute value accepts both.
        assertEquals(180f, Math.abs(rotationOfStill()), 0.01f);
    }

    @Test
    public void saveYesWritesTheStillToPictures() {
        launch();
        click(R.id.freeze_image_button);
        answerSaveDialog(DialogInterface.BUTTON_POSITIVE);

        List<ContentValues> saved = savedImages();
        assertEquals(1, saved.size());
        // The name must be the prefix, eight digits, an underscore, six digits and .jpg.
        assertTrue(saved.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME)
                .matches("MagnifierPlus_IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("Pictures", saved.get(0).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(activity.getString(R.string.picture_save_successful_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveNoWritesNothing() {
        launch();
        click(R.id.freeze_image_button);
        answerSaveDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, savedImages().size());
    }

    @Test
    public void autoSaveWritesRightAfterTheCapture() {
        // No dialog is answered in this test, so the capture alone must produce the single insert.
        setPref("auto_save_enabled", true);
        launch();
        click(R.id.freeze_image_button);
        assertEquals(1, savedImages().size());
        assertEquals(activity.getString(R.string.picture_save_successful_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedWritePermissionLeadsToTheAppSettings() {
        launch();
        // Calls the permission callback directly with a denial, passing 201 as the request code.
        activity.onRequestPermissionsResult(201,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button of the dialog raised by the denial must open this app's details page
        // in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.seldator.magnifierplus", intent.getData().toString());
    }
}
