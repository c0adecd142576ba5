package com.seldator.magnifierplus.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    // CameraActivity.onRequestPermissionsResult takes this code as the write request's.
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST = 201;

    /**
     * Asks for write access where the save path still copies files itself, before Android Q.
     * From Q on, MediaStore needs no permission to add the app's own pictures.
     */
    public static void requestWriteExternalStoragePermissions(Activity activity) {
        // If the permission is already granted, or on Q and later, nothing is asked and no result
        // callback follows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later, in the activity's onRequestPermissionsResult, with this
            // request code.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_REQUEST);
        }
    }
}
