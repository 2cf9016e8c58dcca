/*
 * Static helpers for the mirror's views and camera. The fades keep visibility and alpha
 * consistent. The rest work out the rotations for preview and saved pictures from the camera's
 * sensor orientation, the matrix from driver coordinates to view pixels, the picture name for a
 * time, and a log of preview sizes.
 */
package com.android.hwmirror.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Util {
    private static final String TAG = "Util";
    private static final int FADE_DURATION = 300;

    /**
     * Shows the view, fading it in from transparent when it was hidden. A fade-out in progress is
     * cancelled first.
     */
    public static void fadeIn(View view) {
        // Cancelling a running fade-out also runs its end listener, which hides the view and
        // restores alpha, so the branch below restarts from transparent.
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(FADE_DURATION).setListener(null);
    }

    /**
     * Fades the view out, then hides it and restores its alpha, so a later setVisibility(VISIBLE)
     * shows it again. A cancelled fade ends the same way.
     */
    public static void fadeOut(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().alpha(0f).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener removes itself so later animations on this view do not hide it.
                view.animate().setListener(null);
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        });
    }

    /**
     * The clockwise rotation that shows the camera's image upright on the current display; a
     * front camera's image is mirrored, so its rotation is taken the other way.
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with sensor orientation 270 on an unrotated display gives
            // (360 - 270) % 360 = 90; a back camera at 90 on a display rotated 90 gives 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Maps the camera driver's coordinates, -1000..1000 on both axes, onto a view of that size.
     */
    public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
            int viewWidth, int viewHeight) {
        // Mirror first, then rotate about the origin, then scale 2000 units to the view's size and
        // move the origin to the centre. Example: with no mirror or rotation, (1000, 1000) on a
        // 1000x2000 view lands at (1000, 2000), the bottom-right corner.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * The rotation of a saved picture for the device orientation in degrees, rounded to the
     * nearest quarter turn; an unknown orientation (-1) counts as upright.
     */
    public static int getJpegRotation(int cameraId, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Integer rounding: 44 becomes 0, 46 becomes 90, and 315 becomes 360, which % 360 below
        // folds back; -1 gives 44 / 90 = 0.
        orientation = (orientation + 45) / 90 * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera at 270 held at 90 gives 180.
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    public static String createJpegName(long dateTaken) {
        // The quoted IMG is literal text; Locale.US keeps the digits ASCII, and the time is taken
        // in the default time zone.
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US).format(new Date(dateTaken))
                + ".jpg";
    }

    public static void dumpPreviewSize(List<Camera.Size> sizes) {
        for (Camera.Size size : sizes) {
            Log.v(TAG, "preview size " + size.width + "x" + size.height);
        }
    }
}
