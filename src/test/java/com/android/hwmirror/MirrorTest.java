/*
 * Checks Mirror against Robolectric's shadow camera: preview size and orientation, the error
 * dialog, the zoom bar and its stored index, double tap, drag, tap-to-freeze, long-press saving,
 * brightness steps and the toast. A frame must be delivered before a freeze or capture takes
 * effect, and idle or idleFor let posted work and timers run.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.hwmirror.ui.CameraPreview;
import com.ksdo.mcxb.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class MirrorTest extends MirrorTestBase {
    /**
     * Two 4:3 sizes and one 16:9; the first test expects 1920x1080, the largest wide one, over the
     * larger 2048x1536.
     */
    private static final String SIZES = "2048x1536,1920x1080,640x480";

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.zoombar_seekbar);
    }

    private String toastText() {
        View toast = mMirror.getWindow().getDecorView().findViewById(R.id.message);
        return toast.getVisibility() == View.VISIBLE ? ((TextView) toast).getText().toString() : null;
    }

    @Test
    public void previewStartsOnFrontCameraWithLargestWideSize() {
        Camera.Parameters p = zoomCamera(SIZES);
        create();
        assertNotNull(view(R.id.ck_layoutFogs));
        assertNotNull(view(R.id.brightnessbar_plus));
        assertEquals(mMirror.getColor(R.color.help_mask_color),
                ((ColorDrawable) mPreview.getBackground()).getColor());

        // Before the surface exists the preview carries the mask colour; creating it opens camera
        // 1 and starts the preview, which unmasks it and sets up the zoom bar.
        createSurface();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(1920, p.getPreviewSize().width);
        assertEquals(1080, p.getPreviewSize().height);
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertEquals("1", p.get("face-mirror-supported"));
        assertEquals(0, ((ColorDrawable) mPreview.getBackground()).getColor());
        assertEquals(View.VISIBLE, view(R.id.zoombar).getVisibility());
    }

    @Test
    public void withoutWideSizeTheLargestIsUsed() {
        Camera.Parameters p = zoomCamera("640x480,2048x1536,320x240");
        launch();
        assertEquals(2048, p.getPreviewSize().width);
    }

    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraErrorDialogFinishesMirror() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mMirror.getString(R.string.camera_error_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(mMirror.getString(R.string.Dialog_StartCamera_DialogContent),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(mMirror.isFinishing());
    }

    @Test
    public void zoomBarStepsTheCameraAndTheZoomIsRestored() {
        Camera.Parameters p = zoomCamera(SIZES);
        launch();
        view(R.id.zoombar_plus).performClick();
        idle();
        assertEquals(1, p.getZoom());
        assertNotNull(p.get("face-mirror-point"));
        idleFor(200);
        assertEquals(mMirror.getString(R.string.accessibility_zoom_level, 1.5f),
                seekBar().getContentDescription());

        // Relaunch after resetting the camera's zoom: onZoomStoped saved index 1 in preferences,
        // and it comes back to both the bar and the camera.
        mController.pause().stop().destroy();
        p.setZoom(0);
        launch();
        assertEquals(1, seekBar().getProgress());
        assertEquals(1, p.getZoom());
    }

    @Test
    public void zoomStepsOneIndexAtATimeAndLocksExposureAbove150() {
        Camera.Parameters p = zoomCamera(SIZES);
        launch();
        // One jump of two indexes reaches the camera a step at a time: 1 at once, 2 after 10 ms,
        // and only then is auto exposure locked.
        seekBar().setProgress(2);
        idle();
        assertEquals(1, p.getZoom());
        assertFalse(p.getAutoExposureLock());
        idleFor(10);
        assertEquals(2, p.getZoom());
        assertTrue(p.getAutoExposureLock());
    }

    @Test
    public void zoomBarIsClampedAndARefusedChangeSnapsBack() {
        Camera.Parameters p = zoomCamera(SIZES);
        launch();
        // Indexes here run 0..2, so minus at 0 and a third plus change nothing.
        view(R.id.zoombar_minus).performClick();
        assertEquals(0, seekBar().getProgress());
        for (int i = 0; i < 3; i++) {
            view(R.id.zoombar_plus).performClick();
        }
        assertEquals(2, seekBar().getProgress());
        idleFor(100);
        assertEquals(2, p.getZoom());

        // With the camera closed setMirrorZoom refuses, onZoomChanged returns false, and the bar
        // snaps back to 2.
        mPreview.closeCamera();
        seekBar().setProgress(0);
        assertEquals(2, seekBar().getProgress());
    }

    @Test
    public void doubleTapTogglesFullZoomAndCancelsTheFreeze() {
        Camera.Parameters p = zoomCamera(SIZES);
        launch();
        // This tap and the down/up 50 ms later form a double tap: the freeze the tap would take on
        // the next frame is cancelled, and zoom goes to its top index.
        tap(100, 200);
        idleFor(50);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        frame();
        assertTrue(mPreview.isPreviewing());
        idleFor(100);
        assertEquals(2, seekBar().getProgress());
        assertEquals(2, p.getZoom());

        // 400 ms clears the double-tap window so the next tap starts a fresh pair; onDoubleTap
        // fires on the second down, so no up is needed for zoom to return to 0.
        idleFor(400);
        tap(100, 200);
        idleFor(50);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        idleFor(100);
        assertEquals(0, p.getZoom());
    }

    @Test
    public void dragMovesTheZoomPointOnlyWhenSupported() {
        Camera.Parameters p = zoomCamera(SIZES);
        launch();
        drag();
        assertNull(p.get("face-mirror-point"));

        mController.pause().stop().destroy();
        // Drag takes effect only when the camera reports this parameter as true.
        p.set("hw_mirror_zoom_drag_supported", "true");
        launch();
        drag();
        assertNotNull(p.get("face-mirror-point"));
    }

    private void drag() {
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 400, 500);
        touch(MotionEvent.ACTION_UP, 400, 500);
        idle();
    }

    @Test
    public void tapFreezesOnTheNextFrameAndTapAgainResumes() {
        launch();
        // A tap freezes only when the next frame arrives; until then the preview still runs.
        tap(100, 100);
        assertTrue(mPreview.isPreviewing());
        frame();
        idle();
        assertFalse(mPreview.isPreviewing());
        assertEquals(View.GONE, view(R.id.zoombar).getVisibility());
        assertEquals(View.GONE, view(R.id.brightnessbar).getVisibility());

        // Waiting past the double-tap window makes the next tap a single tap, which resumes the
        // preview and brings the bars back.
        idleFor(400);
        tap(100, 100);
        idle();
        assertTrue(mPreview.isPreviewing());
        assertEquals(View.VISIBLE, view(R.id.zoombar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.brightnessbar).getVisibility());
    }

    @Test
    public void longPressOnFrozenMirrorSavesAJpeg() throws Exception {
        launch();
        tap(100, 100);
        frame();
        // On a frozen preview a long press saves a JPEG and shows its name; the file is written in
        // the background, hence the wait.
        longPress(100, 100);
        String name = toastText();
        assertTrue(name.endsWith(".jpg"));
        File jpeg = new File(ReflectionHelpers.getStaticField(CameraPreview.class, "sYuvPath") + name);
        await(() -> jpeg.length() > 0);
    }

    @Test
    public void longPressOnRunningMirrorRecordsABurstOf50Frames() throws Exception {
        launch();
        longPress(100, 100);
        frame();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mPreview).getFakeSurfaceHolder();
        // The first burst is broken off by destroying and recreating the surface; the second long
        // press must still start and complete a burst.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        createSurface();
        longPress(100, 100);
        // 51 frames are offered but 50 are written: 640x480 at 1.5 bytes per pixel, as in YUV
        // 4:2:0, is 460,800 bytes a frame and 23,040,000 in all.
        for (int i = 0; i < 51; i++) {
            frame();
        }
        String burst = mMirror.getString(R.string.burst_saved);
        await(() -> burst.equals(toastText()));
        File file = new File(ReflectionHelpers.<String>getStaticField(CameraPreview.class, "sPath"));
        assertEquals(50L * 640 * 480 * 3 / 2, file.length());
    }

    @Test
    public void brightnessStepsWithinBounds() {
        launch();
        // Twelve steps of 0.1 reach either clamp from any start; at 1.0 a further plus returns
        // false.
        for (int i = 0; i < 12; i++) {
            view(R.id.brightnessbar_plus).performClick();
        }
        assertEquals(1f, mMirror.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(mMirror.onBrightnessChanged(true));
        view(R.id.brightnessbar_minus).performClick();
        assertEquals(0.9f, mMirror.getWindow().getAttributes().screenBrightness, 0.001f);
        for (int i = 0; i < 12; i++) {
            view(R.id.brightnessbar_minus).performClick();
        }
        assertEquals(0.1f, mMirror.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void toastFadesASecondAfterTheNewestMessage() {
        launch();
        // The second message restarts the timer, so it still shows 800 ms later and is gone after
        // roughly another 300 ms.
        mMirror.onCapture("first");
        idleFor(800);
        mMirror.onCapture("second");
        idleFor(800);
        assertEquals("second", toastText());
        idleFor(300);
        idle();
        assertNull(toastText());
        mMirror.onCapture("third");
        assertEquals("third", toastText());
        // Mirror.onPause cancels the toast at once.
        mController.pause();
        assertNull(toastText());
    }
}
