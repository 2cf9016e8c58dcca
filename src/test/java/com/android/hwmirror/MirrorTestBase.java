/*
 * Sets up a Robolectric device for Mirror tests. Before each test it registers front camera id 1
 * with orientation 270, grants camera and audio permissions, and makes every AudioRecord read
 * return the value held in sMicAmplitude. Subclasses then call launch, or create and createSurface
 * separately. They drive the main looper with idle, idleFor or await, and send touches, taps, long
 * presses and preview frames. create fills the controller, activity and preview fields, so it must
 * run before view, camera, touch, tap or frame.
 */
package com.android.hwmirror;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.android.hwmirror.ui.CameraPreview;
import com.ksdo.mcxb.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the device for tests that launch Mirror: front camera 1, granted
 * permissions, a microphone whose loudness the test sets, the preview's surface and touches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MirrorTestBase {
    /**
     * Volatile because the audio source reads it on the thread that calls AudioRecord.read while
     * the test thread writes it. Each read fills the whole requested range with this single value.
     */
    protected static volatile short sMicAmplitude;
    protected ActivityController<Mirror> mController;
    protected Mirror mMirror;
    protected CameraPreview mPreview;

    @Before
    public void setUpDevice() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(1, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Reset on every test because the field is static and would otherwise carry one test's
        // loudness into the next.
        sMicAmplitude = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Each read takes about 2 ms; if the reading thread is interrupted, the read
                    // reports zero samples.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(buffer, offset, offset + size, sMicAmplitude);
                return size;
            }
        });
    }

    /** A camera with zoom ratios 100..350 (max zoom 6), AE lock and three preview sizes. */
    protected static Camera.Parameters zoomCamera(String sizes) {
        // Opens camera 1 only to get a Parameters object and releases it at once; the returned
        // parameters are not applied to any camera here.
        Camera camera = Camera.open(1);
        Camera.Parameters p = camera.getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "6");
        p.set("zoom-ratios", "100,150,200,250,300,350");
        p.set("auto-exposure-lock-supported", "true");
        p.set("preview-size-values", sizes);
        camera.release();
        return p;
    }

    /** Launches Mirror as the launcher does and gives its preview a surface. */
    protected void launch() {
        create();
        createSurface();
    }

    protected void create() {
        mController = Robolectric.buildActivity(Mirror.class).setup();
        mMirror = mController.get();
        mPreview = mMirror.findViewById(R.id.preview);
    }

    protected void createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mPreview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reports a portrait 1080 by 1920 RGBA_8888 surface after surfaceCreated; the idle then
        // runs whatever the callbacks posted to the main looper.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
        idle();
    }

    protected Camera camera() {
        // Reads the preview's private mCamera field by reflection, so renaming that field breaks
        // camera() and frame().
        return ReflectionHelpers.getField(mPreview, "mCamera");
    }

    protected View view(int id) {
        return mMirror.findViewById(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work that other threads hand it. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all, and runs the main
        // looper after each sleep so work posted from other threads gets handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    protected void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mMirror.dispatchTouchEvent(event);
        event.recycle();
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 50 ms of looper time between down and up keeps the gesture well short of the platform
        // long-press timeout.
        idleFor(50);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    protected void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 1000 ms of looper time passes the platform long-press timeout before the finger lifts.
        idleFor(1000);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    protected void frame() {
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 YUV 4:2:0 frame.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
    }
}
