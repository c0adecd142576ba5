package com.seldator.magnifierplus;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.seldator.magnifierplus.controllers.BillingViewController;
import com.seldator.magnifierplus.listeners.PreviewGestures;
import com.seldator.magnifierplus.ui.FabIconAnimator;
import com.seldator.magnifierplus.ui.FocusRenderer;
import com.seldator.magnifierplus.ui.ZoomImageView;
import com.seldator.magnifierplus.ui.ZoomRenderer;
import com.seldator.magnifierplus.utils.PermissionUtils;
import com.seldator.magnifierplus.utils.billing.BillingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.mediavrog.irr.DefaultRuleEngine;
import net.mediavrog.irr.IrrLayout;

public class CameraActivity extends AppCompatActivity {

    private String TAG = "CameraActivity";
    private static final float IMAGE_ROTATION = 90;

    private Camera mCamera;

    private String APP_NAME = "MagnifierPlus";
    private final String IS_TORCH_ON = "is_torch_on";

    private final String COLOR_NEGATIVE = "negative";
    private final String COLOR_NORMAL = "none";

    private final int VIEW_DIRECTION_HORIZONTAL = 5;
    private final int VIEW_DIRECTION_VERTICAL = 6;

    private CameraPreview mPreview;
    private ConstraintLayout mParentLayout;

    private View mCameraPreview;
    private View mCameraControls;
    private TextView mAdFailedTextview;


    private boolean mIsTorchOn;
    private boolean mIsAdsRemoved;

    private boolean mDefaultZoomPref;
    private boolean mMaxBrightnessPref;
    private boolean mScreenOnPref;
    private boolean mZoomBarVisiblePref;
    private boolean mHapticFeedbackPref;
    private boolean mUserSavePref;
    private boolean mTorchOnStartPref;

    private int mOldBrightnessPref;
    private int mOldBrightnessModePref;
    private int mZoomDivisor;

    private ZoomRenderer mZoomRenderer;
    private FocusRenderer mFocusRenderer;
    private ZoomImageView mFreezeImageView;
    private TextView mTorchTextview;
    private TextView mCaptureTextview;
    private TextView mLockTextview;
    private LinearLayout mZoomContainer;                //to swap visibility on zoom bar on/off

    private FrameLayout mAdContainerView;
    private AdView mAdView;

    private boolean mIsFrozen;
    private boolean mFocusLocked;
    private boolean mIsClosing;
    private boolean mIsExpanded;
    private boolean mIsShowingTutorial;

    private ConstraintLayout mCameraUIOverlay;
    private View mFloatingButtonContainer;

    private FabIconAnimator mBuyButton;
    private FabIconAnimator mHideUIButton;
    private FabIconAnimator mSettingsButton;
    private FabIconAnimator mContrastButton;
    private FabIconAnimator mFocusButton;
    private FabIconAnimator mInfoFabE;

    private ImageButton mCaptureButton;
    private FabIconAnimator mSaveButton;
    private ImageButton mLockFocusButton;
    private ImageButton mImageBackButton;
    private ImageButton mTorchButton;
    private SeekBar mZoomBar;

    private BillingManager mBillingManager;

    private FirebaseAnalytics mFirebaseAnalytics;

    private PreviewGestures mGestures;
    private ZoomChangeListener mZoomChangeListener;
    private FocusChangeListener mFocusChangeListener;

    private TextView mCameraInUseTextview;

    private TapTargetSequence mTapTargetSequence;

    private File mTempPictureFile;

    private IrrLayout mIRRLayout;

    private CameraStartUpThread mCameraStartupThread;

    private BillingViewController mBillingViewController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_camera);

        //register this app start for the purpose of showing an in-app review popup
        DefaultRuleEngine.trackAppStart(this);

        findViews();

        if(savedInstanceState != null) {
            mIsAdsRemoved = savedInstanceState.getBoolean("ads_removed");
        }

        //keep camera torch off whenever app starts
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_TORCH_ON, false);
        editor.apply();

        setupIRR();
        setupBilling();
        setupAds();
        setupCameraControls();
        setupSaveImage();
        setupImageBackButton();
        setupTorchControl();
        setupLaunchSettings();
        setupHideUI();
        setupExtendedFAB();

        mGestures = new PreviewGestures(this, mZoomRenderer, mFocusRenderer);
        mZoomChangeListener = new ZoomChangeListener();
        mFocusChangeListener = new FocusChangeListener();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

    }

    /**
     * A new camera is opened on each resume because onPause releases it. If another app holds the
     * camera, mCamera stays null. onPostResume then shows the camera-in-use message and no preview
     * is attached.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The camera is opened before the prefs and torch setup below, because setTorchModeOn
        // needs mCamera to be non-null to do anything.
        mCamera = getCameraInstance();

        // The closing flag is cleared right after opening. The guarded helpers check it and would
        // otherwise ignore this resume.
        mIsClosing = false;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        //cache prefs in fields instead of querying them repeatedly
        getPrefs();

        setupTutorial();

        setupZoomBarVisibility();
        setupMaxBrightness();
        setupHapticFeedback();
        turnOnTorchOnStart();
        keepScreenOn(mScreenOnPref);            //keep screen on option

        if(!mIsClosing && mCamera != null) {
            mCameraInUseTextview.setVisibility(View.GONE);

            Camera.Parameters param = getSafeParam();
            // On failure to read parameters, getSafeParam may already have reopened the camera and
            // attached its own preview. Returning here avoids adding a second preview.
            if (param == null) return;

            mPreview = new CameraPreview(this, mCamera);

            FrameLayout preview = findViewById(R.id.camera_preview);
            preview.addView(mPreview);


            setupZoom();                            //includes focus and other touch actions
            setAutoFocus(true);

            // Ads are hidden again on each resume once they were removed. The saved flag may have
            // been set by a purchase made while the activity was away.
            if(mIsAdsRemoved) {
                removeAds(null);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if(mCamera == null) {
            //tell user that camera is in use
            recordUnsupportedEvent("camera_in_use", "Camera was in use when app started");
            mCameraInUseTextview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                  String permissions[], int[] grantResults) {
        // Only a denial of the write-storage request, with at least one result, opens the dialog
        // that leads to the app's settings page.
        switch (requestCode) {
            case PermissionUtils.WRITE_EXTERNAL_STORAGE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this)
                            .setMessage(R.string.write_permission_nonexistent)
                            .setTitle(R.string.write_permission_title)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                    alert.show();
                }
            }
        }
    }

    /**
     * The camera is released on every pause, so other apps can open it. The torch state is saved
     * first so onResume can turn it back on. The closing flag is set before release, so any
     * callback still arriving finds the helpers disabled.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mIsClosing = true;

        // release the camera immediately on pause event
        if (mCamera != null) {
            //if torch is on when camera is paused, save torch state for when camera resumes
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(IS_TORCH_ON, mIsTorchOn);
            editor.apply();

            //remove preview and null it out
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;

            FrameLayout preview = findViewById(R.id.camera_preview);
            preview.removeView(mPreview);
        }
    }

    /**
     * Brightness is restored only when a stored value differs from its sentinel. For the mode -2
     * means none was saved, and for the level -1 means none was saved. Writing the mode needs
     * WRITE_SETTINGS permission. The level is applied as a fraction, for example 128 becomes
     * 128/255 ≈ 0.50.
     */
    @Override
    protected void onDestroy() {

        //restore settings
        if(mOldBrightnessModePref != -2) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mOldBrightnessModePref);
        }
        if(mOldBrightnessPref != -1) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = mOldBrightnessPref / 255.0f;
            getWindow().setAttributes(layoutParams);
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if(mIsFrozen) {
            unfreeze();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Touch routing: while the image is frozen, the tutorial is showing, the activity is closing
     * or there is no camera, every event goes to the normal view hierarchy. Otherwise
     * PreviewGestures gets first call. This keeps pinch and tap gestures away from a camera that
     * cannot take them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(mIsFrozen || mIsShowingTutorial || mIsClosing || mCamera == null) {
            return superDispatchTouchEvent(ev);
        } else {
            return mGestures.dispatchTouch(ev);
        }

    }

    /**
     * The ads-removed flag is kept across recreation, so setupBilling and setupAds in onCreate
     * skip the ad and buy-button setup.
     */
    @Override
    public void onSaveInstanceState(Bundle oldState) {
        oldState.putBoolean("ads_removed", mIsAdsRemoved);
        super.onSaveInstanceState(oldState);
    }

    /**
     * A generic gesture handler is created and attached to this activity. It requires access to the
     * super class to pass events along to the containing layout when the touch falls outside
     * some subset of the layout as defined by shouldPassTouchEvent().
     * @param motionEvent       the motion event to pass to camera activity's parent class
     * @return                  a boolean value from the super() dispatchTouchEvent() method
     */
    @SuppressWarnings("WeakerAccess")
    public boolean superDispatchTouchEvent(MotionEvent motionEvent) {
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Determines if a touch event, given x and y absolute coordinates, should be passed to super.
     * @param x         the x coordinate
     * @param y         the y coordinate
     * @return          true if should return superDispatchTouchEvent, false otherwise
     */
    @SuppressWarnings("WeakerAccess")
    public boolean shouldPassTouchEvent(float x, float y) {

        if (mCameraPreview.getVisibility() == View.INVISIBLE ||
                mCameraPreview.getVisibility() == View.GONE ||
                y <= mAdContainerView.getHeight() || y >= mCameraControls.getY()) {
            return false;
        }

        if(mIRRLayout.getVisibility() == View.VISIBLE &&
                y >= mIRRLayout.getY() && y <= mIRRLayout.getY() + mIRRLayout.getHeight()) {
            return false;
        }

        // Inside the vertical span of the floating container, only x positions to the left or
        // right of it return true. This lets gestures work beside the column of buttons.
        if(y >= mFloatingButtonContainer.getY() && y <= mFloatingButtonContainer.getY() + mFloatingButtonContainer.getHeight()) {
            return x < mFloatingButtonContainer.getX() || x > mFloatingButtonContainer.getX() + mFloatingButtonContainer.getWidth();
        } else if(x >= mHideUIButton.getX() && x <= mHideUIButton.getX() + mHideUIButton.getWidth() &&
                y >= mHideUIButton.getY() && y <= mHideUIButton.getY() + mHideUIButton.getHeight()) {
            //include hidden ui button here because this button exists below the floating container
            return false;
        }

        return true;
    }

    /**
     * Copies preferences into fields once per resume. Changes made in the settings screen apply
     * after returning here.
     */
    private void getPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDefaultZoomPref = prefs.getBoolean("default_zoom_enabled", true);
        mUserSavePref = prefs.getBoolean("auto_save_enabled", false);
        // The zoom divisor is stored as a string. A non-numeric value would throw, and the
        // fallback is "2".
        mZoomDivisor = Integer.parseInt(prefs.getString("zoom_values", "2"));
        mMaxBrightnessPref = prefs.getBoolean("max_brightness_enabled", false);
        mScreenOnPref = prefs.getBoolean("keep_screen_on_enabled", true);
        mZoomBarVisiblePref = prefs.getBoolean("zoom_bar_visibility_enabled", true);
        mHapticFeedbackPref = prefs.getBoolean("haptic_feedback_enabled", true);
        mOldBrightnessPref = prefs.getInt("old_brightness_pref", -1);
        mOldBrightnessModePref = prefs.getInt("old_brightness_mode_pref", -2);
        mTorchOnStartPref = prefs.getBoolean("torch_onstart", false);
        mIsAdsRemoved = prefs.getBoolean("ads_removed", false);
        mIsTorchOn = prefs.getBoolean(IS_TORCH_ON, false);
    }

    private void findViews() {
        mParentLayout = findViewById(R.id.parent_layout);
        mFloatingButtonContainer = findViewById(R.id.floating_button_container);

        mCameraControls = findViewById(R.id.camera_controls);
        mCameraPreview = findViewById(R.id.camera_preview);

        mZoomRenderer = findViewById(R.id.zoom_renderer);
        mFocusRenderer = findViewById(R.id.focus_renderer);
        mZoomBar = findViewById(R.id.zoom_bar);

        mFreezeImageView = findViewById(R.id.frozen_image);
        mSaveButton = findViewById(R.id.image_save_button);
        mLockFocusButton = findViewById(R.id.lock_focus_button);
        mCaptureButton = findViewById(R.id.freeze_image_button);
        mTorchButton = findViewById(R.id.torch_button);

        mSettingsButton = findViewById(R.id.settings_button);
        mHideUIButton = findViewById(R.id.hide_ui_button);
        mContrastButton = findViewById(R.id.contrast_button);
        mBuyButton = findViewById(R.id.buy_button);
        mFocusButton = findViewById(R.id.focus_button);

        mImageBackButton = findViewById(R.id.image_back_button);
        mZoomContainer = findViewById(R.id.zoom_container);
        mCameraUIOverlay = findViewById(R.id.camera_ui_overlay);
        mInfoFabE = findViewById(R.id.info_fabe);

        mTorchTextview = findViewById(R.id.torch_button_textview);
        mCaptureTextview = findViewById(R.id.freeze_image_button_textview);
        mLockTextview = findViewById(R.id.lock_focus_button_textview);
        mCameraInUseTextview = findViewById(R.id.camera_in_use_textview);
        mAdContainerView = findViewById(R.id.adView);
        mAdFailedTextview = findViewById(R.id.ad_failed_textview);
        mIRRLayout = findViewById(R.id.irr_layout);
    }

    /**
     * Saves the current temp picture to the shared Pictures folder. On Android Q and later it goes
     * through MediaStore with scoped storage. Earlier versions copy the file into
     * Pictures/MagnifierPlus and then ask the media scanner to index it.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void writeImageToStorage() {

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String saveLocation = Environment.DIRECTORY_PICTURES;

            //build metadata for the image
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, createNonCollisionImageName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, saveLocation);


            //Scoped storage approach
            ContentResolver resolver = getContentResolver();
            OutputStream stream = null;
            Uri uri = null;
            IOException ex = null;

            try {
                // Inserting the row first reserves the MediaStore entry. On any IOException the
                // row is deleted again, so a failed save leaves no empty image in the gallery.
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                stream = resolver.openOutputStream(uri);
                if (stream == null) {
                    throw new IOException("Failed to get output stream.");
                }

                // The JPEG is decoded and re-encoded at quality 100 rather than copied byte for
                // byte. This requires mTempPictureFile to have been set by a capture.
                Bitmap bitmap = BitmapFactory.decodeFile(mTempPictureFile.getPath());

                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }
                Toast.makeText(this, R.string.picture_save_successful_toast, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {

                if (uri != null) {
                    resolver.delete(uri, null, null);
                }

                Toast.makeText(this, R.string.picture_save_failure_ioexception_toast, Toast.LENGTH_SHORT).show();
            } finally {

                // The stream is closed in finally so the MediaStore entry is released even after a
                // failed compress. A close failure is only printed and does not show the failure
                // toast.
                if (stream != null) {
                    try {
                        stream.close();

                    } catch (IOException e) {
                        ex = e;
                    }
                }

                if(ex != null) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                // Before Q, a null output file means storage was unavailable or the folder could
                // not be made. copyFile and galleryAddPic both return quietly on null, and
                // getOutputMediaFile has already shown a toast.
                galleryAddPic(moveTempFileToPermFile());
            } catch (IOException e) {
                recordCaughtException(e.toString());

                Toast.makeText(this, R.string.picture_save_failure_ioexception_toast, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the media scanner to add the image so it appears in gallery apps
     */
    private void galleryAddPic(File imageFile) {
        // The media scanner broadcast is used only on the pre-Q path, where the file lives at a
        // real path the scanner can read.
        if(imageFile == null) return;

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Copies the temporary picture file to a permanent location
     * @return          the destination file, or null if it couldn't be created
     * @throws IOException          if the file can't be found, is a directory, or can't be written
     */
    private File moveTempFileToPermFile() throws IOException {
        File outputFile = getOutputMediaFile();
        copyFile(mTempPictureFile, outputFile);
        return outputFile;
    }

    /**
     * Copies the whole file through NIO channels. The success toast is shown only when both files
     * are non-null and the transfer did not throw.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {

        if(sourceFile == null || destFile == null) return;
        else {
            FileInputStream inStream = new FileInputStream(sourceFile);
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(destFile);
            } catch(IOException e) {
                inStream.close();
                throw e;
            }

            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();

            channelTransfer(inChannel, outChannel);

            Toast.makeText(this, R.string.picture_save_successful_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both channels are closed in finally, so they are closed whether or not transferTo throws.
     * Closing a channel also closes its stream from copyFile.
     */
    private void channelTransfer(FileChannel inChannel, FileChannel outChannel) throws IOException {
        try {
            // A single transferTo call is given the full source size, starting at offset 0.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Gets an image file that can be written to outside app storage
     * @return an empty file to write to or null if storage is inaccessible
     */
    private File getOutputMediaFile(){
        if (!isExternalStorageWritable()) {
            Toast.makeText(this, R.string.picture_save_failure_toast, Toast.LENGTH_SHORT).show();
            return null;
        }

        File mediaStorageDir  = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), APP_NAME);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }

        // The name comes from createNonCollisionImageName, which is unique only to the second.
        return new File(mediaStorageDir.getPath() + File.separator + createNonCollisionImageName());
    }

    private File getTemporaryFile() {
        File tempFile = null;

        try {
            // The timestamped name is used as a prefix. createTempFile appends its own unique part
            // and, with a null suffix, ".tmp", so temp names never clash with each other.
            tempFile = File.createTempFile(createNonCollisionImageName(), null, getBaseContext().getCacheDir());
        } catch (IOException e) {
            recordCaughtException(e.toString());
            Toast.makeText(this, R.string.picture_save_failure_ioexception_toast, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return tempFile;
    }

    /**
     * The file name is built from a timestamp with one-second resolution, for example
     * MagnifierPlus_IMG_20240101_120000.jpg. Two saves within the same second produce the same
     * name.
     */
    private String createNonCollisionImageName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return APP_NAME + "_" + "IMG_" + timeStamp + ".jpg";
    }

    private void setupIRR() {
        mIRRLayout.setOnUserActionListener(new IrrLayout.OnUserActionListener(){

            @Override
            public void onRate(Context context){
                try {
                    recordButtonPress("rate_button_positive");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=com.seldator.magnifierplus"));
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    //Device doesn't have Play store installed (Ex: Blackberry device) - not likely to happen
                    recordButtonPress("rate_button_positive_alternate");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.seldator.magnifierplus"));
                    context.startActivity(goToMarket);
                }
            }

            @Override
            public void onFeedback(Context context){
                Intent goToFeedbackForm = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.link_feedback)));
                context.startActivity(goToFeedbackForm);
            }
        });
    }

    private void setupZoomBarVisibility() {
        if (!mZoomBarVisiblePref){
            mZoomContainer.setVisibility(View.GONE);
            mZoomContainer.invalidate();}
        if (mZoomBarVisiblePref) {
            mZoomContainer.setVisibility(View.VISIBLE);
            mZoomContainer.invalidate();}
    }

    /**
     * Brightness is applied only when the app may write system settings. Without permission, the
     * window keeps the system brightness and the preference is ignored.
     */
    private void setupMaxBrightness() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Settings.System.canWrite(getApplicationContext())) {
                setScreenBrightness(mMaxBrightnessPref);
            }
        }

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED)
        {
            setScreenBrightness(mMaxBrightnessPref);
        }
    }

    /**
     * Only ImageButton children of the controls are toggled. FAB label views rely on
     * performHapticFeedbackIfEnabled instead.
     */
    private void setupHapticFeedback() {
            //disable (or enable) haptic feedback for buttons
            int childCount = (((ConstraintLayout) mCameraControls).getChildCount());
            for (int i = 0; i < childCount; i++) {
                View view = ((ConstraintLayout) mCameraControls).getChildAt(i);
                if (view instanceof ImageButton) {
                    if (mHapticFeedbackPref) {
                        view.setHapticFeedbackEnabled(true);
                    } else {
                        view.setHapticFeedbackEnabled(false);
                    }
                }
            }
    }


    //used when the camera preview is to keep screen on-screen
    private void keepScreenOn(Boolean enable) {
        mCameraPreview.setKeepScreenOn(enable);

    }

    //activate max brightness or restore the old screen brightness saved in prefs
    private void setScreenBrightness(Boolean maxBrightness) {
        Window mywindow = getWindow();

        if(!maxBrightness) {
            WindowManager.LayoutParams lp = mywindow.getAttributes();
            lp.screenBrightness = mOldBrightnessPref / 255.0f;
            mywindow.setAttributes(lp);

        } else {
            WindowManager.LayoutParams lp = mywindow.getAttributes();
            lp.screenBrightness = 255 / 255.0f;
            mywindow.setAttributes(lp);
        }
    }

    /**
     * Sets up zoom only when the device supports it. The zoom bar listener and the focus listener
     * are attached only inside that branch, so on devices without zoom, focus taps get no listener
     * from here.
     */
    private void setupZoom() {

        if(!mIsClosing && mCamera != null) {

            Camera.Parameters parameters = getSafeParam();
            if (parameters == null) return;

            if (parameters.isZoomSupported()) {

                //get zoom capability of device
                mZoomRenderer.setOnZoomChangeListener(mZoomChangeListener);
                mZoomBar.setOnSeekBarChangeListener(new ZoomBarSeekListener());

                //setup zoom renderer
                int maxZoomSupported = parameters.getMaxZoom();
                mZoomRenderer.setZoomMax(maxZoomSupported);
                int zoomValue = 0;

                if(mDefaultZoomPref) {
                    // The default zoom index is a quarter-step fraction of the available range.
                    // For example, 31 zoom ratios and a divisor of 2 give (31-1)*2/4 = 15, the
                    // midpoint. A divisor of 4 gives the maximum index. The multiplication happens
                    // before the integer division, so no fraction is lost early.
                    zoomValue = (parameters.getZoomRatios().size() - 1) * mZoomDivisor / 4;
                }
                mZoomRenderer.setZoom(zoomValue);
                // The listener pushes the value to the camera and syncs the seek bar. Calling only
                // setZoom on the renderer would leave the camera at its previous zoom.
                mZoomChangeListener.onZoomValueChanged(zoomValue);

                if(mFocusRenderer == null) return;
                mFocusRenderer.setOnFocusChangeListener(mFocusChangeListener);
            }
        }
    }

    /**
     * Returns null when the camera is in use or missing. Every caller checks for null instead of
     * catching.
     */
    private Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        }
        catch (Exception e){
            recordCaughtException(e.toString());

            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Switches between continuous focus and a fixed or tap-only focus. Focus modes the device does
     * not list are never set. In the locked path, if neither fixed nor auto is supported, the mode
     * is left as it was.
     */
    private void setAutoFocus(boolean shouldContinuouslyFocus) {

        if(!mIsClosing && mCamera != null) {
            Camera.Parameters parameters = getSafeParam();
            if (parameters == null) return;

            List<String> focusModes = parameters.getSupportedFocusModes();

            if (!shouldContinuouslyFocus) {
                //auto focus mode must be cancelled before fixed (or infinity) focus mode is set
                //in order to continue previewing after calling takePicture()
                try {
                    mCamera.cancelAutoFocus();
                } catch(Exception e) {

                    recordCaughtException(e.toString());
                    Log.e(TAG, e.toString());
                }

                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    //this does not auto-roll back to some other mode (like non-continuous)
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    //if fixed mode is not supported by the device, auto-roll back to an
                    //auto focus mode that requires user interaction
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            } else {
                // Auto mode is applied first as a baseline. Continuous picture mode is preferred,
                // then continuous video. If neither is listed, the camera stays in auto.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                setSafeParam(parameters);

                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    //if a continuous focus mode is supported, set that focus mode
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    //if a continuous focus mode is supported but not for picture, set the video mode
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
            }

            //set new parameters
            setSafeParam(parameters);
        }
    }


    //if true, set torch to on, if false, set torch to off
    private void setTorchModeOn(boolean active) {

        if(!mIsClosing && mCamera != null) {
            Camera.Parameters parameters = getSafeParam();
            if (parameters == null) return;

            if (parameters != null && parameters.getSupportedFlashModes() != null) {
                if (parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    if (active) {
                        //turn torch on
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mTorchButton.setImageResource(R.drawable.ic_flashlight_off_mod);
                        mIsTorchOn = true;
                    } else {
                        //turn torch off
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mTorchButton.setImageResource(R.drawable.ic_flashlight_on_mod);
                        mIsTorchOn = false;
                    }

                    setSafeParam(parameters);
                }
            }
        }
    }

    /**
     * The torch turns on if the start-up preference is set or it was on before the pause.
     * Otherwise it is explicitly set off, which also sets the button icon.
     */
    private void turnOnTorchOnStart() {
            setTorchModeOn((mTorchOnStartPref || mIsTorchOn));
    }

    private void setupImageBackButton() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                mImageBackButton.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mImageBackButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_rtl));
        }

        mImageBackButton.setVisibility(View.INVISIBLE);

        //handle button click action (goes back to camera preview)
        mImageBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                onBackPressed();
            }
        });
    }

    private void lockFocus() {
        mFocusLocked = true;
        mFocusRenderer.setVisible(false);
        mLockFocusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_open));
        Toast.makeText(getApplication(), R.string.locked_focus, Toast.LENGTH_SHORT).show();
        setAutoFocus(false);
    }

    private void unlockFocus() {
        mFocusLocked = false;
        mLockFocusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock));
        Toast.makeText(getApplication(), R.string.auto_focusing_toast, Toast.LENGTH_SHORT).show();
        setAutoFocus(true);     //handles continuous focus event
    }

    /**
     * Shows the captured bitmap over the preview and hides the live controls. The frozen view is
     * sized to the preview's scaled dimensions, so the still image lines up with what the user was
     * looking at.
     */
    private void freeze(Bitmap picture) {
        mIsFrozen = true;

        //Match the frozen image to the preview's scaled dimensions.
        mFreezeImageView.setPreviewDimensions(mPreview.getScaledPreviewWidth(),
                mPreview.getScaledPreviewHeight());

        // Set the frozen Bitmap to the ImageView overlay
        mFreezeImageView.setImageBitmap(picture);

        mImageBackButton.setVisibility(View.VISIBLE);
        mFreezeImageView.setVisibility(View.VISIBLE);
        mSaveButton.setVisibility(View.VISIBLE);

        mCameraPreview.setVisibility(View.INVISIBLE);
        mCameraControls.setVisibility(View.INVISIBLE);
        mFloatingButtonContainer.setVisibility(View.INVISIBLE);
        mHideUIButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts the preview stopped by takePicture and re-applies the torch. The preview may drop
     * flash mode on restart, and setFlashForCapture changed it for the capture. Without a camera
     * only the preview restart is skipped, so Back always leaves frozen mode.
     */
    private void unfreeze() {
        mIsFrozen = false;
        if(mCamera != null) mCamera.startPreview();

        if(mIsTorchOn) {
            setTorchModeOn(true);
        } else {
            setTorchModeOn(false);
        }

        // The bitmap is released from the view so the full-size still is not kept alive while the
        // live preview runs.
        mFreezeImageView.setImageBitmap(null);

        mImageBackButton.setVisibility(View.INVISIBLE);
        mFreezeImageView.setVisibility(View.INVISIBLE);
        mSaveButton.setVisibility(View.INVISIBLE);

        mCameraPreview.setVisibility(View.VISIBLE);
        mCameraControls.setVisibility(View.VISIBLE);
        mFloatingButtonContainer.setVisibility(View.VISIBLE);
        mHideUIButton.setVisibility(View.VISIBLE);
    }

    private void setupLaunchSettings() {
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Settings");
                Intent i = new Intent(CameraActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * The billing manager is created even when ads are already removed, so purchase updates still
     * reach the controller. Only the buy button listener is skipped.
     */
    private void setupBilling() {

        mBillingViewController = new BillingViewController(this);
        mBillingManager = BillingManager.getInstance(this, mBillingViewController.getUpdateListener());

        if(mIsAdsRemoved){
            return;
        }

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                recordButtonPress("BuyAdfree");

                //launch in-app purchase
                mBillingManager.showBillingDialog();
            }
        });
    }

    /**
     * The ad view is built only when ads are not removed. Later code checks mAdView for null
     * before destroying it.
     */
    private void setupAds() {
        if(mIsAdsRemoved) {
            return;
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });

        mAdView = new AdView(this);
        mAdView.setAdUnitId(getString(R.string.mobileads_app_id));
        mAdContainerView.addView(mAdView);

        //load ad
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // The adaptive size must be set before loadAd. A request made without a size would fail.
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A load failure can arrive after ads were removed. In that case it must not show
                // the failure text or move the buttons.
                if(mIsAdsRemoved) {
                    return;
                }
                String additionalInfo;

                // Failure codes not listed here are ignored. The failure text stays hidden and the
                // save and back buttons keep their layout.
                switch(loadAdError.getCode()) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        additionalInfo = "Ad internal error";
                        recordUnsupportedEvent("ad_load_fail", additionalInfo);

                        mAdFailedTextview.setText(getString(R.string.ad_load_failure));

                        mAdFailedTextview.setVisibility(View.VISIBLE);
                        connectSaveAndBackButtonToTextView();
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        additionalInfo = "Invalid request. Wrong ad unit id?";
                        recordUnsupportedEvent("ad_load_fail", additionalInfo);

                        mAdFailedTextview.setText(getString(R.string.ad_load_failure));

                        mAdFailedTextview.setVisibility(View.VISIBLE);
                        connectSaveAndBackButtonToTextView();
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        additionalInfo = "Network error";
                        recordUnsupportedEvent("ad_load_fail", additionalInfo);

                        mAdFailedTextview.setText(getString(R.string.ad_load_network_failure));

                        mAdFailedTextview.setVisibility(View.VISIBLE);
                        connectSaveAndBackButtonToTextView();
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        additionalInfo = "Successful, but no ad to fill from inventory";
                        recordUnsupportedEvent("ad_load_fail", additionalInfo);

                        mAdFailedTextview.setText(getString(R.string.ad_load_failure));

                        mAdFailedTextview.setVisibility(View.VISIBLE);
                        connectSaveAndBackButtonToTextView();
                        break;
                }
            }

            @Override
            public void onAdLoaded() {
                mAdFailedTextview.setVisibility(View.GONE);
                // The save and back buttons attach under whichever view occupies the top, the ad
                // or the failure text. This keeps them from being covered.
                connectSaveAndBackButtonToAdView();
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.

            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * The adaptive banner wants its width in dp. For example, 1080 px at density 2.625 gives 411
     * dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        int adWidth = (int) (outMetrics.widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    /**
     * Can be called with null to only hide ads, or with a purchase, which is then acknowledged.
     * The preference is written once, so later launches skip ad setup.
     */
    public void removeAds(Purchase purchase) {

        if(!mIsAdsRemoved) {
            //set pref so ad is removed on next launch
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor writer = prefs.edit();
            writer.putBoolean("ads_removed", true);
            writer.apply();
            mIsAdsRemoved = true;
        }

        mAdContainerView.setVisibility(View.GONE);
        if(mAdView != null) {
            mAdView.destroy();
        }

        mBuyButton.setVisibility(View.GONE);
        mAdFailedTextview.setVisibility(View.GONE);

        if(purchase != null) {
            mBillingManager.acknowledgePurchase(purchase);
        }
    }

    private void setupExtendedFAB() {
        //set default FAB's to desired icons and labels
        mInfoFabE.update(R.drawable.ic_info_outline, R.string.info_button_description);
        mFocusButton.update(R.drawable.ic_focus_icon, R.string.focus_button_description);
        mContrastButton.update(R.drawable.ic_invert_colors, R.string.contrast_button_description);
        mSettingsButton.update(R.drawable.ic_settings, R.string.settings_button_description);
        mHideUIButton.update(R.drawable.ic_hide_ui, R.string.hide_ui_button_description);
        mBuyButton.update(R.drawable.ic_block_white, R.string.buy_button_description);

        //by default, hide labels
        mInfoFabE.setExtended(false);
        mInfoFabE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Info");
                // All labels follow the info button's new state, so the buttons never get out of
                // step.
                boolean isExtended = !mInfoFabE.isExtended();

                //toggles label visibility
                mInfoFabE.setExtended(isExtended);
                mFocusButton.setExtended(isExtended);
                mContrastButton.setExtended(isExtended);
                mSettingsButton.setExtended(isExtended);
                mHideUIButton.setExtended(isExtended);
                mBuyButton.setExtended(isExtended);

                if(isExtended) {
                    mCaptureTextview.setVisibility(View.VISIBLE);
                    mTorchTextview.setVisibility(View.VISIBLE);
                    mLockTextview.setVisibility(View.VISIBLE);
                } else {
                    mCaptureTextview.setVisibility(View.GONE);
                    mTorchTextview.setVisibility(View.GONE);
                    mLockTextview.setVisibility(View.GONE);
                }
            }
        });

    }

    private void setupTorchControl() {
        //handle torch button
        mTorchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Torch");

                if(getApplicationContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

                    if(!mIsTorchOn) {
                        setTorchModeOn(true);
                    } else {
                        setTorchModeOn(false);
                    }
                } else {
                    recordUnsupportedEvent("no_torch", "Torch not supported on this device");
                    // no flash feature
                    Toast.makeText(CameraActivity.this, R.string.flash_not_available_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupCameraControls() {
        // Callback for the picture taken by the Capture button
        Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                //conventional way to set bitmap from camera data -- with orientation change
                Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);

                Matrix m = new Matrix();
                final SharedPreferences prefs
                        = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final String rotationValue = prefs.getString("rotation_values", "90");
                // A non-numeric preference string would throw NumberFormatException here. The
                // value is whatever the settings screen stores, with "90" as the fallback.
                m.postRotate(Integer.parseInt(rotationValue));
                // The rotation is applied by building a new bitmap with the matrix. With 90 or 270
                // the width and height swap, for example 4000x3000 becomes 3000x4000.
                Bitmap scaledPicture = Bitmap.createBitmap(bitmapPicture, 0, 0,
                        bitmapPicture.getWidth(), bitmapPicture.getHeight(), m, false);

                // The image is frozen before the temp file is written. The user sees it even when
                // the file cannot be created or written.
                freeze(scaledPicture);

                // A new temp file is made on every capture. mTempPictureFile always points at the
                // latest shot, which is the one the Save button writes.
                mTempPictureFile = getTemporaryFile();
                if(mTempPictureFile == null) {
                    Toast.makeText(CameraActivity.this, R.string.failed_creating_temp_file_toast, Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    FileOutputStream fos = new FileOutputStream(mTempPictureFile);
                    scaledPicture.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    recordCaughtException(e.toString());
                    Log.d(TAG, "File not found: " + e.getMessage());
                } catch (IOException e) {
                    recordCaughtException(e.toString());
                    Log.d(TAG, "Error accessing file: " + e.getMessage());
                }

                // With auto-save on, the picture is written straight after the temp file is
                // filled. writeImageToStorage reads from that file, so this must stay after the
                // write above.
                if(mUserSavePref) {
                    recordButtonPress("WriteToStorageImmediately");

                    writeImageToStorage();
                }
            }
        };

        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(mIsClosing || mCamera == null) return;

                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Camera");

                // Flash must be adjusted before takePicture starts the capture, or the picture is
                // taken with the old flash mode.
                setFlashForCapture();

                // get an image from the camera
                try {
                    // The camera stops its preview after takePicture. It stays frozen until
                    // unfreeze calls startPreview, so freeze() and unfreeze() have to stay paired.
                    mCamera.takePicture(null, null, pictureCallback);
                } catch(Exception e) {
                    recordCaughtException(e.toString());
                    Log.e(TAG, e.toString());
                }
            }

        });

        mFocusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mIsClosing || mCamera == null || mFocusRenderer == null) return;

                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Focus");

                mFocusRenderer.focusCenter();
            }
        });

        mLockFocusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(mIsClosing || mCamera == null || mFocusRenderer == null) return;

                performHapticFeedbackIfEnabled(v);
                recordButtonPress("FocusLock");

                if(!mFocusLocked) {
                    lockFocus();
                } else {
                    unlockFocus();
                }
            }
        });

        mContrastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(mIsClosing || mCamera == null) return;

                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Contrast");

                Camera.Parameters camPara = getSafeParam();
                if(camPara == null) return;

                //Toggle Photo Negative Mode (for low vision)
                List<String> supportedColorEffects = camPara.getSupportedColorEffects();
                if (supportedColorEffects != null
                        && supportedColorEffects.contains(Camera.Parameters.EFFECT_NEGATIVE)){

                    // Switches between the negative color effect and "none". Any other current
                    // effect also switches to negative.
                    if(!camPara.getColorEffect().equals(COLOR_NEGATIVE)) {

                        camPara.setColorEffect(COLOR_NEGATIVE);
                    } else {

                        camPara.setColorEffect(COLOR_NORMAL);
                    }

                    //save new parameters
                    setSafeParam(camPara);

                } else {
                    // no negative mode available
                    recordUnsupportedEvent("no_negative", "Negative mode not supported. No " +
                            "supported color effects");
                    Toast.makeText(getApplication(), R.string.no_negative_mode_support, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * FLAG_IGNORE_GLOBAL_SETTING makes the app preference win over the system haptic setting when
     * enabled.
     */
    private void performHapticFeedbackIfEnabled(View v) {

        if(mHapticFeedbackPref) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private int getScreenWidthForBitmap(DisplayMetrics dm) {

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    private int getScreenHeightForBitmap(DisplayMetrics dm) {

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Runs only while the torch is on. It sets the flash mode to off and then to on just before
     * takePicture, so the LED fires at the moment of capture rather than staying in torch mode.
     * The same Parameters object is applied twice, and the order of the two writes matters.
     */
    private void setFlashForCapture() {
        if(!mIsClosing && mCamera != null) {

            /*Used to turn off and then on TORCH flash so if is on for capture at same time
            LED takes pictures at moment of capture. */
            if (mIsTorchOn) {
                Camera.Parameters parameters = getSafeParam();
                if(parameters == null) return;

                // Both calls must go through setSafeParam separately. Setting FLASH_MODE_ON alone,
                // with the torch already on, would not apply the off step first.
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                setSafeParam(parameters);

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                setSafeParam(parameters);
            }
        }

    }

    private void setupSaveImage() {

        mSaveButton.update(R.drawable.ic_file_download_white, R.string.save_button_tooltip);
        mSaveButton.setExtended(true);

        mSaveButton.setVisibility(View.INVISIBLE);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                recordButtonPress("Save");
                PermissionUtils.requestWriteExternalStoragePermissions(CameraActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
                builder.setTitle(R.string.save_image_prompt)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                recordButtonPress("WriteToStorage");
                                writeImageToStorage();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                recordButtonPress("CancelledToStorage");
                                // User cancelled the dialog. NO-OP in this case.
                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The constraint set is cloned once from the overlay and reused for every toggle. Each toggle
     * only moves the bottom anchor of the hide button, below the FAB column or to the layout
     * bottom.
     */
    private void setupHideUI() {

        mIsExpanded = true;

        final ConstraintSet hiddenHideButtonConstraintSet = new ConstraintSet();
        hiddenHideButtonConstraintSet.clone(mCameraUIOverlay);
        mHideUIButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performHapticFeedbackIfEnabled(v);
                recordButtonPress("HideUI");

                if(mIsExpanded) {
                    collapseAnimation(mCameraControls, VIEW_DIRECTION_VERTICAL);
                    collapseAnimation(mFloatingButtonContainer, VIEW_DIRECTION_HORIZONTAL);
                    // The hide button is re-anchored to the bottom of the layout because its usual
                    // anchor, the FAB container, is sliding off screen.
                    connectHideButtonToBottomOfLayout(hiddenHideButtonConstraintSet);
                    mHideUIButton.update(R.drawable.ic_show_ui, R.string.show_ui_button_description);
                    mIsExpanded = false;
                } else {
                    expandAnimation(mCameraControls, VIEW_DIRECTION_VERTICAL);
                    expandAnimation(mFloatingButtonContainer, VIEW_DIRECTION_HORIZONTAL);
                    connectHideButtonToFabContainer(hiddenHideButtonConstraintSet);
                    mHideUIButton.update(R.drawable.ic_hide_ui, R.string.hide_ui_button_description);
                    mIsExpanded = true;
                }
            }
        });
    }

    /**
     * The tutorial runs until its sequence finishes once. Cancelling steps still counts, because
     * continueOnCancel lets the sequence reach the finish. Touch routing stays with the views
     * while it shows.
     */
    private void setupTutorial() {
        //show the tutorial until it has been completed once

        SharedPreferences sharedpreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean shouldShowTutorial = sharedpreferences.getBoolean("show_tutorial", true);
        if(shouldShowTutorial) {
            mIsShowingTutorial = true;
            showTutorial();
        }
    }

    private void showTutorial() {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("tutorial_begin", params);

        //build ordered list of view highlights
        TapTarget welcomeTarget = TapTarget.forView(findViewById(R.id.hide_ui_button),
                getString(R.string.tutorial_welcome), getString(R.string.tutorial_welcome_summary))

                // All options below are optional
                .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                .titleTextSize(30)                  // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white)      // Specify the color of the title text
                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                .textColor(R.color.white)            // Specify a color for both the title and description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(0);                  // Specify the target radius (in dp)

        TapTarget torchTarget = TapTarget.forView(findViewById(R.id.torch_button),
                getString(R.string.torch_button_tooltip), getString(R.string.tutorial_flashlight_summary))

                // All options below are optional
                .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                .titleTextSize(30)                  // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white)      // Specify the color of the title text
                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                .textColor(R.color.white)            // Specify a color for both the title and description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(50);                  // Specify the target radius (in dp)

        TapTarget freezeTarget = TapTarget.forView(findViewById(R.id.freeze_image_button),
                getString(R.string.freeze_image_button_description), getString(R.string.tutorial_freeze_frame_summary))

                // All options below are optional
                .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                .titleTextSize(30)                  // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white)      // Specify the color of the title text
                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                .textColor(R.color.white)            // Specify a color for both the title and description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(50);                  // Specify the target radius (in dp)

        TapTarget lockTarget = TapTarget.forView(findViewById(R.id.lock_focus_button),
                getString(R.string.lock_focus_button), getString(R.string.tutorial_lock_focus_summary))

                // All options below are optional
                .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                .titleTextSize(30)                  // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white)      // Specify the color of the title text
                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                .textColor(R.color.white)            // Specify a color for both the title and description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(50);                  // Specify the target radius (in dp)

        TapTarget infoTarget = TapTarget.forView(findViewById(R.id.info_fabe),
                getString(R.string.info_button_description), getString(R.string.tutorial_toggle_info_summary))

                // All options below are optional
                .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                .titleTextSize(30)                  // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white)      // Specify the color of the title text
                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                .textColor(R.color.white)            // Specify a color for both the title and description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(50);                  // Specify the target radius (in dp)

        TapTarget settingsTarget = TapTarget.forView(findViewById(R.id.settings_button),
                getString(R.string.settings_button_description), getString(R.string.tutorial_settings_summary))

                // All options below are optional
                .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
                .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white)   // Specify a color for the target circle
                .titleTextSize(30)                  // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white)      // Specify the color of the title text
                .descriptionTextSize(20)            // Specify the size (in sp) of the description text
                .descriptionTextColor(R.color.white)  // Specify the color of the description text
                .textColor(R.color.white)            // Specify a color for both the title and description text
                .textTypeface(Typeface.SANS_SERIF)  // Specify a typeface for the text
                .dimColor(R.color.black)            // If set, will dim behind the view with 30% opacity of the given color
                .drawShadow(true)                   // Whether to draw a drop shadow or not
                .cancelable(true)                  // Whether tapping outside the outer circle dismisses the view
                .tintTarget(true)                   // Whether to tint the target view's color
                .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(50);                  // Specify the target radius (in dp)

        //ensure no other tutorial is running
        if(mTapTargetSequence != null) {
            mTapTargetSequence.cancel();
        }

        mTapTargetSequence = new TapTargetSequence(this)
                .targets(welcomeTarget, torchTarget, freezeTarget, lockTarget, infoTarget,
                        settingsTarget)
                .continueOnCancel(true)
                .considerOuterCircleCanceled(true)
                .listener(new TapTargetSequence.Listener() {
                    // This listener will tell us when interesting(tm) events happen in regards
                    // to the sequence and tutorial. Each listener method provides some
                    // information if you need it.

                    @Override
                    public void onSequenceFinish() {
                        // tutorial is complete.
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("tutorial_complete", params);
                        mIsShowingTutorial = false;
                        SharedPreferences sharedpreferences = getSharedPreferences
                                (TAG, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("show_tutorial", false);
                        // commit writes synchronously, so a quick exit right after finishing will
                        // not show the tutorial again.
                        editor.commit();
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                       // do nothing
                    }
                });

        mTapTargetSequence.start();
    }

    /**
     * Slides a view off screen by its own size and then marks it GONE. The duration in ms equals
     * the size in dp, for example 240 px at density 3 gives 80 ms. A view not yet measured gets 0
     * and disappears instantly.
     */
    private void collapseAnimation(final View v, int viewDirection) {
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        ObjectAnimator animation = null;
        int duration = 0;
        int startingHeight = v.getMeasuredHeight();
        int startingWidth = v.getMeasuredWidth();

        if(viewDirection == VIEW_DIRECTION_VERTICAL) {
            animation = ObjectAnimator.ofFloat(v, "translationY",startingHeight);
            duration = (int) (v.getMeasuredHeight() / v.getContext().getResources().getDisplayMetrics().density);
        }
        if(viewDirection == VIEW_DIRECTION_HORIZONTAL) {
            //account for direction change in RTL languages
            int screenToStartingPos = startingWidth;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                    v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // In RTL layouts the FAB column sits on the left, so it slides out to the negative
                // side.
                screenToStartingPos = -v.getMeasuredWidth();
            }

            // The hide button label follows the info toggle, so it does not show a stale label
            // after moving.
            mHideUIButton.setExtended(mInfoFabE.isExtended());
            animation = ObjectAnimator.ofFloat(v, "translationX", screenToStartingPos);
            duration = (int) (v.getMeasuredWidth() / v.getContext().getResources().getDisplayMetrics().density);
        }

        if(animation == null) return;
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());

        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only when the slide ends, so the slide can still be seen. A quick
                // re-expand can be overtaken by this late callback.
                v.setVisibility(View.GONE);
                animation.removeListener(this);
            }
        });

        animation.start();
    }

    /**
     * Slides a view back to translation 0. The view becomes VISIBLE when the animation starts, so
     * it appears from its off-screen position.
     */
    private void expandAnimation(final View v, int viewDirection) {

        ObjectAnimator animation = null;
        int duration = 0;
        int startingHeight = v.getMeasuredHeight();
        int startingWidth = v.getMeasuredWidth();

        Log.d(TAG, "expandAnimation: target H: " + Integer.toString(startingHeight) + " W: " + Integer.toString(startingWidth));
        if(viewDirection == VIEW_DIRECTION_VERTICAL) {
            animation = ObjectAnimator.ofFloat(v, "translationY", 0);
            duration = (int) (startingHeight / v.getContext().getResources().getDisplayMetrics().density);
        }
        if(viewDirection == VIEW_DIRECTION_HORIZONTAL) {
            animation = ObjectAnimator.ofFloat(v, "translationX", 0);
            mHideUIButton.setExtended(mInfoFabE.isExtended());
            duration = (int) (startingWidth / v.getContext().getResources().getDisplayMetrics().density);
        }

        if(animation == null) return;

        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());

        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                v.setVisibility(View.VISIBLE);
            }
        });

        animation.start();
    }

    private void connectHideButtonToBottomOfLayout(ConstraintSet hiddenHideButtonConstraintSet) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mCameraUIOverlay);
        }

        // A fixed 8 dp margin converted to pixels, for example 24 px at density 3.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        hiddenHideButtonConstraintSet.connect(mHideUIButton.getId(),ConstraintSet.BOTTOM, mCameraUIOverlay.getId(), ConstraintSet.BOTTOM, px);
        hiddenHideButtonConstraintSet.applyTo(mCameraUIOverlay);
    }

    private void connectHideButtonToFabContainer(ConstraintSet hiddenHideButtonConstraintSet) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mCameraUIOverlay);
        }

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                this.getResources().getDisplayMetrics());

        hiddenHideButtonConstraintSet.connect(mHideUIButton.getId(),ConstraintSet.BOTTOM, mFloatingButtonContainer.getId(), ConstraintSet.TOP, px);
        hiddenHideButtonConstraintSet.applyTo(mCameraUIOverlay);
    }

    private void connectSaveAndBackButtonToTextView() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(mParentLayout);

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                this.getResources().getDisplayMetrics());

        constraintSet.connect(mSaveButton.getId(), ConstraintSet.TOP, mAdFailedTextview.getId(), ConstraintSet.BOTTOM, px);
        constraintSet.connect(mImageBackButton.getId(), ConstraintSet.TOP, mAdFailedTextview.getId(), ConstraintSet.BOTTOM, px);

        constraintSet.applyTo(mParentLayout);
    }

    private void connectSaveAndBackButtonToAdView() {
        ConstraintSet constraintSet = new ConstraintSet();

        constraintSet.clone(mParentLayout);

        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                this.getResources().getDisplayMetrics());

        constraintSet.connect(mSaveButton.getId(), ConstraintSet.TOP, mAdContainerView.getId(), ConstraintSet.BOTTOM, px);
        constraintSet.connect(mImageBackButton.getId(), ConstraintSet.TOP, mAdContainerView.getId(), ConstraintSet.BOTTOM, px);

        constraintSet.applyTo(mParentLayout);
    }

    /**
     * Reads the live camera parameters, or returns null whenever they cannot be used. Every caller
     * must treat null as "do nothing". If reading fails while the activity is not closing, the
     * camera is released, its preview view is removed, and a new camera and preview are built.
     * This call still returns null even when the reopen succeeds. The caller's step is skipped,
     * and setupZoom and setAutoFocus have already re-applied zoom and focus to the new camera.
     */
    private Camera.Parameters getSafeParam() {
        Camera.Parameters parameters;

        // Guards against use after onPause, which releases the camera and clears mCamera. Reading
        // parameters from a released camera throws.
        if(mIsClosing || mCamera == null) {
            return null;
        }

        try {
            parameters = mCamera.getParameters();
        } catch(Exception e) {
            //might happen when device is low on memory
            recordCaughtException("Bad camera state while not trying to close: " + e.toString());

            //get camera again
            try {
                // The teardown order matches onPause: clear the callback, stop the preview, then
                // release. The old preview view is removed before a new one is added, so the
                // container never holds two previews.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;

                FrameLayout preview = findViewById(R.id.camera_preview);
                preview.removeView(mPreview);

                mCamera = getCameraInstance();
                if(mCamera == null) {
                    return null;
                }
                mPreview = new CameraPreview(this, mCamera);
                preview.addView(mPreview);

                // setupZoom and setAutoFocus call back into this method. They run only after
                // mCamera holds the new instance, so the nested calls read from the reopened
                // camera and do not recurse into another reopen.
                setupZoom();
                setAutoFocus(true);
                return null;

            } catch(Exception f) {
                Toast.makeText(this, getString(R.string.camera_in_use_2), Toast.LENGTH_LONG).show();
                recordCaughtException("Really bad camera state: " + f.toString());
            }

            return null;
        }

        return parameters;
    }

    /**
     * Applies parameters unless the activity is closing or has no camera. Failures are logged and
     * swallowed, so a mode the device rejects leaves the previous camera state in place, and
     * callers cannot tell.
     */
    private void setSafeParam(Camera.Parameters parameters) {
        if(mIsClosing || mCamera == null) {
            return;
        }

        try {
            mCamera.setParameters(parameters);
        } catch(Exception e) {
            recordCaughtException(e.toString());
            Log.e(TAG, "Unable to setParameters: " + parameters.toString());
        }
    }

    /**
     * The zoom indicator is shown only while the user drags. Continuous focus restarts when the
     * drag ends unless focus is locked.
     */
    private class ZoomBarSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && !mIsClosing && mCamera != null) {
                Camera.Parameters parameters = getSafeParam();
                if(parameters == null) return;

                // Seek progress from 0 to 100 maps linearly onto zoom indices. For example,
                // progress 50 with 31 ratios gives (int)(0.5*30) = 15. The fromUser check skips
                // the programmatic setProgress in onZoomValueChanged, which would otherwise loop
                // back here.
                int value = (int) ((progress / 100.0) * (parameters.getZoomRatios().size() - 1));
                if(mZoomChangeListener != null) {
                    mZoomRenderer.setZoom(value);
                    mZoomChangeListener.onZoomValueChanged(value);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(mZoomRenderer != null) mZoomRenderer.setVisible(true);

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //restart autofocus
            if(!mFocusLocked) {
                setAutoFocus(true);
            }

            if(mZoomRenderer != null) {mZoomRenderer.setVisible(false);}
        }
    }


    /**
     * Opens the camera off the UI thread. A cancel before run starts skips opening. Once
     * Camera.open is running, the interrupt does not stop it.
     */
    private class CameraStartUpThread extends Thread {

        private volatile boolean mCancelled;

        void cancel() {
            mCancelled = true;
            interrupt();
        }

        @Override
        public void run() {

            try {
                if(mCancelled) return;

                mCamera = getCameraInstance();

            } catch (Exception ex) {
                recordCaughtException(ex.toString());
                Log.e(TAG, "Error starting camera: " + ex.getMessage());
            }
        }
    }

    private class FocusChangeListener implements FocusRenderer.OnFocusChangedListener {

        /**
         * Runs a single tap-to-focus cycle. The focus mode is set to auto first, because
         * Camera.autoFocus only reports back in a non-continuous mode.
         */
        @Override
        public void onAutoFocusStart() {
            if(!mIsClosing && mCamera != null) {
                Camera.Parameters parameters = getSafeParam();
                if(parameters == null) return;


                // The setSafeParam call must come before autoFocus so the camera is in auto mode
                // when the cycle starts.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                setSafeParam(parameters);

                try {
                    // Any pending auto focus is cancelled before the new one starts, as the
                    // existing note says. Exceptions are caught because these calls throw if the
                    // camera is released between the check and the call.
                    mCamera.cancelAutoFocus();  // needed to guarantee onAutoFocus gets called
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if (mFocusRenderer == null) return;
                            mFocusRenderer.onAutoFocus(success, false);
                        }
                    });
                } catch (Exception e) {
                    recordCaughtException(e.toString());
                    Log.e(TAG, e.toString());
                }

                // A tap while focus is locked still focuses once. The user is warned and the lock
                // button shakes. Focus returns to locked behaviour because onAutoFocusEnd skips
                // continuous mode while locked.
                if(mFocusLocked) {
                    Toast.makeText(getApplication(), R.string.refocus_while_locked, Toast.LENGTH_LONG).show();
                    mLockFocusButton.startAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.shake));
                }
            }
        }

        @Override
        public void onAutoFocusEnd() {
            //set focus mode to continuous
            if(!mFocusLocked) {
                // Continuous focus is restored only when the user has not locked focus, both here
                // and after zoom or seek bar changes.
                setAutoFocus(true);
            }
        }
    }

    private class ZoomChangeListener implements ZoomRenderer.OnZoomChangedListener {

        @Override
        public void onZoomLayoutPost() {

            if(!mIsClosing && mCamera != null) {
                Camera.Parameters parameters = getSafeParam();
                if(parameters == null) return;

                //use the preferred default zoom if enabled, otherwise no zoom
                int zoomValue = 0;
                if(mDefaultZoomPref) {
                    zoomValue = (parameters.getZoomRatios().size() - 1) * mZoomDivisor / 4;
                }

                //set values
                parameters.setZoom(zoomValue);

                setSafeParam(parameters);

                mZoomRenderer.setZoomMax(parameters.getMaxZoom());
                mZoomRenderer.setZoom(zoomValue);

                onZoomValueChanged(zoomValue);
            }
        }

        @Override
        public void onZoomStart() {
        }

        @Override
        public void onZoomValueChanged(int value) {
            if(!mIsClosing && mCamera != null) {
                Camera.Parameters parameters = getSafeParam();
                if (parameters == null) return;

                parameters.setZoom(value);

                setSafeParam(parameters);

                if(mZoomRenderer != null) {
                    Camera.Parameters safeParam = getSafeParam();
                    if(safeParam == null) return;

                    // The renderer gets the zoom as a percentage of the maximum index. For
                    // example, value 15 of 30 gives 50.0.
                    float scale = value / (float) (safeParam.getZoomRatios().size() - 1);
                    scale *= 100f;
                    mZoomRenderer.setZoomValue(scale);
                }

                // This is the inverse of the seek bar mapping, in integer arithmetic. For example,
                // 15*100/30 = 50. The bar moves without fromUser being true, so
                // ZoomBarSeekListener ignores it.
                int progress = value * 100 / (parameters.getZoomRatios().size() - 1);
                mZoomBar.setProgress(progress);

                // The focus indicator is hidden while zooming, because the focus area on screen no
                // longer matches after the zoom change.
                if(mFocusRenderer != null) {mFocusRenderer.setVisible(false);}
            }
        }

        @Override
        public void onZoomEnd() {
            //restart autofocus
            if(!mFocusLocked) {
                setAutoFocus(true);
            }
        }
    }

    /**
     * Records an unsupported device action for debugging
     *
     * @param action            The name of the action
     * @param specifics         The specific information about the unsupported event (logged as paramater)
     */
    private void recordUnsupportedEvent(String action, String specifics) {
        Bundle params = new Bundle();
        params.putString(action, specifics);
        mFirebaseAnalytics.logEvent("unsupported_event", params);
    }

    /**
     * Records a button press
     *
     * @param item            The name of the button
     */
    private void recordButtonPress(String item) {
        // The button name fills both item fields of the standard select-content event.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

    }

    /**
     * Records a caught exception for debugging
     *
     * @param specifics         The description of the caught exception (logged as paramater)
     */
    private void recordCaughtException(String specifics) {
        Bundle params = new Bundle();
        params.putString("exception", specifics);
        mFirebaseAnalytics.logEvent("caught_exception", params);
    }



}
