package com.seldator.magnifierplus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on its host here, Robolectric: launches CameraActivity as Android does, brings
 * up the preview surface, and writes a picture of the window to target/screenshot.png.
 * Run it with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class)
                .create().start().resume().visible().get();
        // Runs the work posted during create and resume before the surface is faked, so the
        // preview and its container exist when they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The host's part: the window system reports the preview's surface as created.
        CameraPreview preview = (CameraPreview) ((android.view.ViewGroup)
                activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // Robolectric never creates a real surface, so the callbacks are called here by hand.
        // Without this the camera preview never starts.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Lets tasks posted with delays of up to two seconds run before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        View window = activity.getWindow().getDecorView();
        // The screen set by @Config is 360x640 dp, which is 720x1280 pixels at xhdpi's 2x density.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory, and the target directory must already exist.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
