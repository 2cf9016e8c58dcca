/*
 * Runs the mirror screen: a CameraPreview shows the camera, ZoomControl and MirrorControl drive
 * zoom and window brightness through the listener methods here, and SteamyService adds the fog.
 * Touches reach SteamyService first, then the views, and only unconsumed ones feed a
 * GestureDetector whose taps, double taps, drags and long presses act on the preview. The preview
 * stays masked until onPreviewStarted, and controls hide while the preview is frozen or an effect
 * is on. Lifecycle calls go on to SteamyService, and back is offered to it before the activity
 * leaves, through the secure exit window when the keyguard is locked.
 */
package com.android.hwmirror;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.android.hwmirror.control.MirrorControl;
import com.android.hwmirror.control.ZoomControl;
import com.android.hwmirror.secureexit.SecureCameraTransition;
import com.android.hwmirror.secureexit.TransitionStartCallback;
import com.android.hwmirror.steamy.SteamyService;
import com.android.hwmirror.ui.CameraPreview;
import com.android.hwmirror.ui.MirrorToast;
import com.ksdo.mcxb.R;

/**
 * The mirror: the front camera's preview with its zoom and brightness bars, touch gestures, the
 * fog effect and the secure exit over the lock screen.
 */
public class Mirror extends Activity implements CameraPreview.CameraPreviewCallback,
        ZoomControl.OnZoomBarChangedListener, MirrorControl.OnBrightnessBarChangedListener,
        IEffect.OnEffectListener, TransitionStartCallback {
    /**
     * Preferences key for the last zoom index; written in onZoomStoped and read by
     * getZoomFromPref.
     */
    private static final String PREF_ZOOM = "zoom";
    /**
     * Brightness is a window fraction; each bar press moves it one step, and onBrightnessChanged
     * clamps the result to [0.1, 1].
     */
    private static final float BRIGHTNESS_STEP = 0.1f;
    private static final float BRIGHTNESS_MIN = 0.1f;
    private static final float BRIGHTNESS_MAX = 1f;

    private CameraPreview mPreview;
    private final ZoomControl mZoomControl = new ZoomControl();
    private final MirrorControl mMirrorControl = new MirrorControl();
    private MirrorToast mToast;
    private SteamyService mSteamyService;
    private GestureDetector mGestureDetector;
    private OrientationEventListener mOrientationListener;
    /**
     * Latest device orientation in degrees, or ORIENTATION_UNKNOWN (-1) before any reading; it
     * changes only between onResume and onPause and is passed to freezePreview on a tap.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mirror);
        mPreview = findViewById(R.id.preview);
        // The mask covers the view until onPreviewStarted removes it.
        mPreview.mask();
        mPreview.setCallback(this);
        mZoomControl.setListener(this);
        mMirrorControl.setListener(this);
        mMirrorControl.initialize(findViewById(R.id.brightnessbar));
        mToast = new MirrorToast(this);
        mSteamyService = new SteamyService(this, this);
        mGestureDetector = new GestureDetector(this, mGestureListener);
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                mOrientation = orientation;
            }
        };
        // Both permissions are asked for together, with request code 0, when either is missing;
        // the preview itself is shown only in onResume.
        if (!isGranted(Manifest.permission.CAMERA) || !isGranted(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[] {
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 0);
        }
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview's surface, and with it the camera, comes up only once the camera is granted.
        if (isGranted(Manifest.permission.CAMERA)) {
            mPreview.setVisibility(View.VISIBLE);
        }
        mOrientationListener.enable();
        mSteamyService.onResume();
    }

    @Override
    protected void onPause() {
        // The orientation listener and the fog stop, and the toast is cancelled, before the
        // activity pauses.
        mOrientationListener.disable();
        mSteamyService.onPause();
        mToast.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mSteamyService.onDestroy();
        super.onDestroy();
    }

    /**
     * Over the lock screen, leaving shows the secure exit window first and finishes once it is up.
     */
    @Override
    public void onBackPressed() {
        // The fog gets back first; while it consumes the press the activity stays.
        if (mSteamyService.onBackPressed()) {
            return;
        }
        // With the keyguard locked, finish happens only later, from onTransitionStart.
        if (((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
            new SecureCameraTransition(this).startTransitionWindow(-1, this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTransitionStart() {
        finish();
    }

    /**
     * Touches go to the fog first; those that no control takes are the mirror's gestures.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fog sees every event, including those a control then consumes.
        mSteamyService.dispatchTouchEvent(ev);
        if (super.dispatchTouchEvent(ev)) {
            return true;
        }
        // Only events no view consumed reach the gesture detector, so presses on the zoom or
        // brightness bars are not taken as taps.
        return mGestureDetector.onTouchEvent(ev);
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mPreview.freezePreview(mOrientation);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Undoes any freeze the first tap of the pair started, then zooms toward the tapped
            // point.
            mPreview.cancelFroozen();
            mPreview.setZoomPoint(e.getX(), e.getY());
            mZoomControl.onDoubleTap();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e1 may be null; the offset runs from the down position to the current one, not per
            // scroll step.
            if (!mPreview.isDragSupport() || e1 == null) {
                return false;
            }
            mPreview.onZoomPointCenterOffset(e1.getX() - e2.getX(), e1.getY() - e2.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A live preview fetches frames; a frozen one is saved as a single snapshot.
            if (mPreview.isPreviewing()) {
                mPreview.fetchFrame();
            } else {
                mPreview.snapshot();
            }
        }
    };

    public int getZoomFromPref() {
        // 0 until onZoomStoped has stored an index.
        return getPreferences(MODE_PRIVATE).getInt(PREF_ZOOM, 0);
    }

    @Override
    public void onPreviewStarted(Camera.Parameters p) {
        // The zoom bar is set up only now, with the parameters of the running camera.
        mZoomControl.initialize(findViewById(R.id.zoombar), p);
        mPreview.unMask();
    }

    @Override
    public void onPreviewFrozen(boolean isFrozen) {
        // A frozen preview hides the bars and turns the fog off; unfreezing brings both back.
        showControls(!isFrozen);
        mSteamyService.enable(!isFrozen);
    }

    /**
     * Called on the save thread.
     */
    @Override
    public void onCapturing(boolean isFinish, int currentNum) {
        // Only the final call shows a message, posted to the UI thread since the toast is a view.
        if (isFinish) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToast.showMessage(getString(R.string.burst_saved));
                }
            });
        }
    }

    @Override
    public void onCapture(String filename) {
        mToast.showMessage(filename);
    }

    @Override
    public boolean onZoomChanged(int progress) {
        // False tells the zoom control that the preview refused the change.
        return mPreview.setMirrorZoom(progress);
    }

    @Override
    public void onZoomStoped(int ratio) {
        // Stores the preview's current zoom index rather than the ratio argument, so a later
        // launch restores the same index.
        getPreferences(MODE_PRIVATE).edit().putInt(PREF_ZOOM, mPreview.getCurrentZoom()).apply();
    }

    /**
     * Starts from the system brightness until the window has one of its own.
     */
    @Override
    public boolean onBrightnessChanged(boolean plus) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Negative means the window follows the system setting; that 0..255 value is then scaled
        // to 0..1, with 128 when unset.
        float current = lp.screenBrightness;
        if (current < 0) {
            current = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
        }
        // Example: system brightness 128 gives 0.502 and plus gives 0.602; at 1.0 plus clamps back
        // to 1.0, so next equals current and false is returned.
        float next = Math.max(BRIGHTNESS_MIN, Math.min(BRIGHTNESS_MAX,
                current + (plus ? BRIGHTNESS_STEP : -BRIGHTNESS_STEP)));
        if (next == current) {
            return false;
        }
        lp.screenBrightness = next;
        getWindow().setAttributes(lp);
        return true;
    }

    @Override
    public void OnEffect(IEffect effect, boolean isOn) {
        // Controls hide while an effect is on and come back when it goes off.
        showControls(!isOn);
    }

    private void showControls(boolean show) {
        if (show) {
            mZoomControl.show();
            mMirrorControl.show();
        } else {
            mZoomControl.hide();
            mMirrorControl.hide();
        }
    }
}
