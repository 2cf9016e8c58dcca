/*
 * Runs the front camera preview on this surface and adds mirror zoom, freezing on a single frame,
 * JPEG snapshots and a 50-frame raw burst to disk. The surface callbacks open the camera, start
 * the preview and release the camera, and startPreview sets up size, zoom and vendor parameters.
 * Zoom requests are applied one step at a time by a runnable posted on the UI thread, which sends
 * a packed focus point with each step. Frozen frames come from a one-shot preview callback and are
 * turned into mirrored JPEGs on a background thread. Burst frames pass through a pool of reused
 * callback buffers to SaveYUVThread, which writes them to one file.
 */
package com.android.hwmirror.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.hwmirror.Mirror;
import com.android.hwmirror.util.FileUtil;
import com.android.hwmirror.util.Util;
import com.ksdo.mcxb.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Target file for the raw burst; SaveYUVThread creates its parent directory and deletes the
     * file when a burst fails.
     */
    private static final String sPath = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
            + File.separator + "captureFrame";
    /**
     * Folder for snapshot JPEGs; the ending separator lets saveYuv append the title directly.
     */
    private static final String sYuvPath = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
            + File.separator + "Camera" + File.separator;
    private static final String TAG = "CameraPreview";
    /**
     * Makes startPreview read the stored zoom only once per camera open; closeCamera sets it back
     * to true.
     */
    private boolean mIsFirstInit = true;
    private Camera mCamera;
    private Camera.Parameters mParameters;
    /**
     * Last frame caught by the one-shot callback; snapshot needs it to be non-null, and
     * startPreview clears it.
     */
    private byte[] mOneShotFrame;
    private int mZoomValue;
    private ZoomPoint mZoomPoint;
    /**
     * Zoom level the camera is at before the current step; ZoomPoint.getPoint uses it to work out
     * the zoom ratio change.
     */
    private int mLastZoomValue;
    private boolean mIsPreviewing;
    private List<Integer> mZoomRatios;
    private CameraPreviewCallback mCallback;
    private boolean mIsDragSupport = true;
    private Matrix mMatrix;
    private int mDisplayOrientation;
    private int mOrientation;

    /**
     * When set before the one-shot frame arrives, that frame is kept but the preview keeps running
     * and no frozen event is sent.
     */
    private boolean mCancelFroozen;
    /**
     * Volatile because the preview callback, stopPreview and the worker thread itself (which sets
     * it to null when it ends) all read or write it; non-null means a burst is running.
     */
    private volatile SaveYUVThread mSaveYUVThread;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public interface CameraPreviewCallback {
        public void onPreviewStarted(Camera.Parameters p);

        public void onPreviewFrozen(boolean isFrozen);

        public void onCapturing(boolean isFinish, int currentNum);

        public void onCapture(String filename);
    }

    /**
     * Orders sizes by area, largest first; for example 1920x1080 comes before 1280x720.
     */
    private Comparator<Camera.Size> mSizeComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return (rhs.width * rhs.height) - (lhs.width * lhs.height);
        }
    };
    /**
     * Moves zoom one step per run toward mZoomValue and reposts itself every 10 ms; for example,
     * going from 3 to 6 sets 4, 5 and then 6, and stops once the step it set equals the target.
     */
    private Runnable mSetZoomRunnable = new Runnable() {

        @Override
        public void run() {
            if (mCamera == null || mParameters == null) {
                return;
            }

            Log.v(TAG, String.format("[FLOW] ZoomValue: %d , set(%f , %f )", mZoomValue, mZoomPoint.x, mZoomPoint.y));
            mLastZoomValue = mParameters.getZoom();

            // Already at the target, so the zoom is set again only to send an updated focus point,
            // such as after a drag.
            if (mLastZoomValue == mZoomValue) {
                setZoom(mParameters, mZoomValue);
                mParameters.set("face-mirror-point",
                        mZoomPoint.getPoint(mZoomValue, mLastZoomValue));
                mCamera.setParameters(mParameters);
            } else {
                int zoom;
                if (mZoomValue > mLastZoomValue) {
                    zoom = mLastZoomValue + 1;
                } else {
                    zoom = mLastZoomValue - 1;
                }

                setZoom(mParameters, zoom);
                mParameters.set("face-mirror-point",
                        mZoomPoint.getPoint(zoom, mLastZoomValue));
                mCamera.setParameters(mParameters);

                // Reposts only while the target is not yet reached.
                if (zoom != mZoomValue) {
                    postDelayed(mSetZoomRunnable, 10);
                }
            }
        }
    };

    /**
     * Catches one frame for freezePreview, keeps it for snapshot, and stops the preview unless a
     * cancel was requested in the meantime.
     */
    private Camera.PreviewCallback mOneShotPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            mOneShotFrame = data;
            if (!mCancelFroozen) {
                stopPreview();
                if (mCallback != null) {
                    mCallback.onPreviewFrozen(true);
                }
            }

            // The cancel flag covers only this one frame.
            mCancelFroozen = false;
        }
    };

    /**
     * Pool of empty frame buffers filled by prepareQueue; each burst frame returned to the camera
     * is taken from here.
     */
    private Queue<byte[]> mBufferQueue = new LinkedList<byte[]>();
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {

        public void onPreviewFrame(byte[] data, Camera camera) {
            SaveYUVThread saveYUVThread = mSaveYUVThread;
            // When the pool is empty, the frame is still passed on and then buffered callbacks are
            // turned off. With 50 buffers that is the 50th frame, so exactly 50 frames reach the
            // worker thread.
            if (mBufferQueue.isEmpty() || saveYUVThread == null) {
                if (saveYUVThread != null) {
                    saveYUVThread.addDataToQueue(data);
                }
                if (!mBufferQueue.isEmpty()) {
                    mBufferQueue.clear();
                }
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.addCallbackBuffer(null);
                return;
            }

            // The filled array now belongs to the worker's queue, so the camera is given a fresh
            // buffer from the pool, not this one.
            saveYUVThread.addDataToQueue(data);
            mCamera.addCallbackBuffer(mBufferQueue.poll());
        }
    };

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Camera setup starts only once the surface exists, through the callbacks below.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "[FLOW]CameraTextureDisplay surfaceCreated");
        openCameraIfNeeded();
        setHolder();
    }

    /**
     * Opens camera id 1. If that fails, an error dialog closes the activity and mCamera stays
     * null.
     */
    private void openCameraIfNeeded() {
        if (mCamera == null) {
            Log.v(TAG, "[FLOW]openCamera");
            try {
                mCamera = Camera.open(1);
            } catch (Exception e) {
                Log.e(TAG, "Fail to connect to camera service");
                showErrorAndFinish(((Activity) getContext()),
                        R.string.Dialog_StartCamera_DialogContent);
            }
        }
    }

    private void setHolder() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (Exception e) {
            Log.e(TAG, "surfaceCreated:setPreviewDisplay error:" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "[FLOW]surfaceChanged");
        // Has no effect while already previewing, so repeated size changes do not restart the
        // preview.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "[FLOW]surfaceDestroyed");
        closeCamera();
    }

    /**
     * No effect if already previewing. It reads fresh parameters, resets the zoom focus to the
     * view center, keeps the current zoom level, and picks the preview size before the first
     * setParameters call. The host context must be an Activity, and on the first run it must be a
     * Mirror.
     */
    public void startPreview() {
        if (isPreviewing()) {
            return;
        }

        mOneShotFrame = null;

        Log.v(TAG, "[FLOW]startPreview");
        openCameraIfNeeded();

        if (mCamera == null) {
            Log.e(TAG, "Fail to connect to camera service");
            return;
        }

        setHolder();

        mParameters = mCamera.getParameters();
        // True only when the vendor value equals "true" in any letter case; a missing value gives
        // false.
        mIsDragSupport = String.valueOf(true).equalsIgnoreCase(mParameters.get("hw_mirror_zoom_drag_supported"));
        mZoomRatios = mParameters.getZoomRatios();

        if (mZoomPoint == null) {
            mZoomPoint = new ZoomPoint(0, 0);
        }
        mZoomPoint.toDefault();

        if (mIsFirstInit) {
            mIsFirstInit = false;
            mZoomValue = getZoomFromPref();
        }
        mParameters.setZoom(mZoomValue);
        unlockAeAwb(mParameters);

        // Lets the zoom runnable start stepping from the level just applied.
        mLastZoomValue = mZoomValue;
        setMaxPreviewSize();

        Log.v(TAG, String.format("[FLOW] set( %s, %s)", "face-mirror-supported", "1"));
        mParameters.set("face-mirror-supported", "1");

        mParameters.set("recording-hint", "false");

        mDisplayOrientation = Util.getCameraDisplayOrientation((Activity) getContext(), 1);
        mCamera.setDisplayOrientation(mDisplayOrientation);

        mCamera.setParameters(mParameters);
        if (mCallback != null) {
            mCallback.onPreviewStarted(mParameters);
        }

        try {
            mCamera.startPreview();
            // Stays false if starting fails, so a later call can try again.
            mIsPreviewing = true;
        } catch (Exception e) {
            Log.e(TAG,"start preview got an exception:",e);
        }

        // White balance and the face detection key go in a second setParameters call, after the
        // preview has started.
        mParameters.setWhiteBalance("auto");

        // face detection switch on
        mParameters.set("scalado-face-detection", "on");

        mCamera.setParameters(mParameters);
        setVisibility(VISIBLE);
    }

    /**
     * Zoom ratios from the camera are in hundredths, so above 150 means more than 1.5x; there
     * exposure and white balance are locked, and below that they are unlocked.
     */
    private void setZoom(Camera.Parameters p, int zoomValue) {
        p.setZoom(zoomValue);
        if (mZoomRatios.get(zoomValue) > 150) {
            lockAeAwb(p);
        } else {
            unlockAeAwb(p);
        }
    }

    private int getZoomFromPref() {
        Mirror mirror = (Mirror)getContext();
        return mirror.getZoomFromPref();
    }

    /**
     * Stops the preview first, which also ends a running burst, then releases the camera and
     * allows the stored zoom to be read again on the next open.
     */
    public void closeCamera() {
        if (mCamera != null) {
            Log.v(TAG, "[FLOW]closeCamera");
            if (mIsPreviewing) {
                stopPreview();
            } 
            mCamera.release();
            mCamera = null;
            mIsFirstInit = true;
        }
    }

    public void setCallback(CameraPreviewCallback callback) {
        mCallback = callback;
    }

    public boolean isPreviewing() {
        return mIsPreviewing;
    }

    private void lockAeAwb(Camera.Parameters p) {
        if (p.isAutoExposureLockSupported()) {
            p.setAutoExposureLock(true);
        }

        if (p.isAutoWhiteBalanceLockSupported()) {
            p.setAutoWhiteBalanceLock(true);
        }
    }

    private void unlockAeAwb(Camera.Parameters p) {
        if (p.isAutoExposureLockSupported()) {
            p.setAutoExposureLock(false);
        }

        if (p.isAutoWhiteBalanceLockSupported()) {
            p.setAutoWhiteBalanceLock(false);
        }
    }

    /**
     * Returns false before the first startPreview. Removing the pending runnable before posting
     * keeps only one stepping chain running, and it picks up the newest target.
     */
    public boolean setMirrorZoom(int zoomValue) {
        if (mCamera == null || mParameters == null) {
            return false;
        }

        mZoomValue = zoomValue;
        removeCallbacks(mSetZoomRunnable);
        post(mSetZoomRunnable);

        return true;
    }

    private void setMaxPreviewSize() {  //设置预览帧图片的分辨率
        List<Camera.Size> preSizes = mParameters.getSupportedPreviewSizes();   //获取系统硬件支持的分辨率
        if (preSizes != null) {
            // After sorting, the first match below is the largest 16:9 or 9:16 size; if none
            // matches, the largest size set above is kept.
            Collections.sort(preSizes, mSizeComparator);
            Util.dumpPreviewSize(preSizes);
            mPreviewWidth = preSizes.get(0).width;              //将第一个宽度赋值给mPreviewWidth
            mPreviewHeight = preSizes.get(0).height;	            //将第一个高度赋值给mPreviewHeight
            for (Camera.Size size : preSizes) {
                double aspect = size.width * 1.0 / size.height;
                // Turns portrait ratios into their landscape form, so 1080x1920 is treated like
                // 1920x1080 (about 1.778).
                if (!(aspect > 1.0)) {
                    aspect = 1.0 / aspect;
                }
                // check ratio 16:9 or 9:16
                if (Math.abs(aspect - 16.0 / 9) > 0.05) {
                    continue;
                }
                mPreviewWidth = size.width;
                mPreviewHeight = size.height;
                break;
            } 												          //从软件支持的帧图片分辨率大小中，找出宽高比例为16:9或者9:16的 
            mParameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        }
    }

    private void stopPreview() {
        if (mCamera == null || !mIsPreviewing) {
            return;
        }

        // Cleared before stopping so that other calls see the preview as stopped even if stopping
        // throws.
        mIsPreviewing = false;
        mCamera.stopPreview();
        // No more frames come, so a burst still waiting for them ends.
        SaveYUVThread saveYUVThread = mSaveYUVThread;
        if (saveYUVThread != null) {
            saveYUVThread.interrupt();
        }
    }

    /**
     * Maps view coordinates through the inverse of the Util.prepareMatrix result, which is built
     * on first use from the display orientation and view size at that time and then reused. Each
     * axis of the result is shifted up by 1000.
     */
    private PointF matrixPoint(float x, float y) {
        if (mMatrix == null) {
            mMatrix = new Matrix();
            Matrix matrix = new Matrix();
            Util.prepareMatrix(matrix, true, mDisplayOrientation, getWidth(), getHeight());
            matrix.invert(mMatrix);
        }

        float[] pts = {x, y};
        mMatrix.mapPoints(pts);

        return new PointF(pts[0] + 1000, pts[1] + 1000);
    }

    public void setZoomPoint(float x, float y) {
        mZoomPoint.setPoint(x, y);
    }

    /**
     * Sets an explicit center so the next zoom step sends it unchanged, then sends it again at the
     * current zoom level.
     */
    public void onZoomPointCenterOffset(float detaX, float detaY) {
        mZoomPoint.toCenter(detaX, detaY);
        setMirrorZoom(mZoomValue);
    }

    /**
     * Works as a toggle. While previewing, it asks for one frame, and the frame's callback stops
     * the preview and reports true. When already stopped, it restarts the preview and reports
     * false. The orientation is kept for rotating the snapshot.
     */
    public void freezePreview(int orientation) {
        boolean isStopPreview = mIsPreviewing;
        // Clears a cancel that was left over, so it cannot swallow this freeze.
        resumeFroozen();

        if (isStopPreview) {
            mCamera.setOneShotPreviewCallback(mOneShotPreviewCallback);
            mOrientation = orientation;
        } else {
            startPreview();

            if (mCallback != null) {
                mCallback.onPreviewFrozen(isStopPreview);
            }
        }
    }

    /**
     * Does nothing while a burst is running. Creating SaveYUVThread starts it, so the pool is
     * filled and buffered callbacks are turned on right after.
     */
    public void fetchFrame() {
        if (mSaveYUVThread == null) {
            mSaveYUVThread = new SaveYUVThread();
            prepareQueue();
            captureFrame();
        }
    }

    private void captureFrame() {
        mCamera.addCallbackBuffer(mBufferQueue.poll());
        mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
    }

    private void prepareQueue() {
        int imgformat = mParameters.getPreviewFormat();
        int  bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);
        Camera.Size previewSize = mParameters.getPreviewSize();
        // Size in bytes of one frame in the current preview format; for example, 1920x1080 at 12
        // bits per pixel gives 3,110,400 bytes for each of the 50 buffers.
        int frame_size = previewSize.width * previewSize.height * bitsperpixel / 8;
        for (int i = 0; i < 50; i++) {
            mBufferQueue.add(new byte[frame_size]);
        }
    }

    /**
     * Needs a frame caught by freezePreview. The listener hears the file name before the file is
     * written, and saving happens on a new thread.
     */
    public void snapshot() {
        if (mOneShotFrame == null) {
            Log.e(TAG, "these is not buffer to store!");
            return;
        }

        final String title = Util.createJpegName(System.currentTimeMillis());

        // Copies the field reference so a later freeze or startPreview cannot change the frame
        // this save uses.
        final byte[] frame = mOneShotFrame;

        if (mCallback != null) {
            mCallback.onCapture(title);
        }

        new Thread() {
            @Override
            public void run() {
                saveYuv(frame, sYuvPath, title);
            }
        }.start();
    }

    /**
     * Encodes the raw frame to JPEG, decodes it, rotates and mirrors it, writes it to path +
     * title, and then adds it to the media store. It uses the preview format and size from
     * mParameters at the time of the save.
     */
    private void saveYuv(byte[] frame, String path, String title) {
        YuvImage image = new YuvImage(frame,
                mParameters.getPreviewFormat(),
                mParameters.getPreviewSize().width,
                mParameters.getPreviewSize().height,
                null);
        Bitmap bm = null;
        FileOutputStream out = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream(1024);
            FileUtil.makeAndCheckDirectory(path);
            String filePath = path + title;
            int width = image.getWidth();
            int height = image.getHeight();
            image.compressToJpeg(new Rect(0, 0, width, height), 100, bos);
            bm = mirrorJpeg(bos.toByteArray());

            out = new FileOutputStream(filePath);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Uses the mirrored bitmap's size, which after a 90-degree rotation is the frame size
            // with width and height swapped.
            newImage(getContext().getContentResolver(), path,title,bm.getWidth(),bm.getHeight());
            recycleBitmap(bm);
        } catch (Exception e) {
            Log.e(TAG, "saveYuv got an exception:", e);
            recycleBitmap(bm);
        } finally {
            FileUtil.closeSilently(bos);
            FileUtil.closeSilently(out);
        }
    }

    private void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * Rotates by the angle Util.getJpegRotation gives for camera 1 and the stored orientation,
     * then flips horizontally. createBitmap moves the result back into place, and the decoded
     * source is recycled.
     */
    private Bitmap mirrorJpeg(byte[] images){
        Bitmap bm = BitmapFactory.decodeByteArray(images, 0, images.length);
        Matrix matrix = new Matrix();
        int degree = Util.getJpegRotation(1, mOrientation);

        matrix.postRotate(degree);
        matrix.postScale(-1, 1);
        Bitmap ret = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                bm.getHeight(), matrix, true);
        recycleBitmap(bm);
        return ret;
    }

    /**
     * Returns null if the insert throws; the error is logged and not passed on.
     */
    public Uri newImage(ContentResolver resolver, String path, String title, int w, int h) {
        ContentValues values = new ContentValues(6);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATA, path + title);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.ImageColumns.WIDTH, w);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, h);
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable th) {
            Log.e(TAG,"Failed to new image" + th);
        }
        return uri;
    }

    /**
     * Worker that appends each queued frame to sPath and reports progress until 50 frames are
     * written. The instance initializer starts the thread as soon as it is constructed.
     */
    private class SaveYUVThread extends Thread {
        private int mCurrentCaptureNum;
        private Queue<byte[]> mSaveQueue = new LinkedList<byte[]>();
        {
            setName("SaveYUVThread");
            start();
        }
        /**
         * Synchronized on the same monitor as run; notifyAll wakes run out of its wait.
         */
        public synchronized void addDataToQueue(byte[] data) {
            mSaveQueue.add(data);
            notifyAll();
        }

        /**
         * Holds the monitor for the whole burst, but wait releases it so producers can still add
         * frames. onCapturing runs on this thread, not the UI thread. Clearing mSaveYUVThread at
         * the end allows fetchFrame to start another burst.
         */
        @Override
        public synchronized void run() {
            String directory = new File(sPath).getParent();
            if (!FileUtil.makeAndCheckDirectory(directory)) {
                Log.e(TAG, String.format("writeFile directory isnot available path : %s", directory));
                mSaveYUVThread = null;
                return ;
            }

            long now = System.currentTimeMillis();
            FileOutputStream out = null;
            try {

                out = new FileOutputStream(sPath);
                while (true) {
                    if (mSaveQueue.isEmpty()) {
                        // An interrupt from stopPreview makes this throw, which ends the burst
                        // through the catch block.
                        wait();
                        continue;
                    }
                    byte[] data = mSaveQueue.poll();

                    if (data == null) {
                        continue;
                    }

                    mCurrentCaptureNum++;

                    out.write(data);
                    if(mCallback != null) {
                        mCallback.onCapturing(mCurrentCaptureNum >= 50, mCurrentCaptureNum);
                    }
                    if (mCurrentCaptureNum >= 50) {
                        break;
                    }
                }

            } catch (Exception e) {
                // A partial burst file is deleted on any write error, or when the preview stops
                // before all 50 frames came.
                FileUtil.deleteFile(sPath);
                Log.e(TAG, String.format("writeFile path:%s , got exception %s", sPath, e.getMessage()));
            } finally {
                FileUtil.closeSilently(out);
            }
            mSaveYUVThread = null;
            Log.v(TAG, String.format("writeFile path:%s , cost: %d", sPath, (System.currentTimeMillis() - now)));
        }
    }

    /**
     * Focus point in view coordinates for mirror zoom, turned into a single packed int for the
     * camera parameter.
     */
    private class ZoomPoint {
        private float x;
        private float y;
        private boolean isCenter;

        public ZoomPoint (float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * With a ratio change d = ratio(new)/ratio(last), the point moves from the stored touch
         * point toward the view center by 1/d of the distance. For example, ratios 200 and 100
         * with x=100 and width 1080 give 100 + (540-100)/2 = 320.
         */
        public int getPoint(int zoomValue, int lastZoomValue) {
            //if zoomvalue == 0 , reset zoomPoint
            if (zoomValue == 0) {
                // Returning to no zoom drops any touch point and uses the center.
                toDefault();
            }
            float _x, _y;
            if (isCenter) {
                isCenter = false;
                _x = x;
                _y = y;
            } else {
                float detaZoom = (1.0f * mZoomRatios.get(zoomValue)) / mZoomRatios.get(lastZoomValue);
                _x = x + (getWidth() / 2 - x) / detaZoom;
                _y = y + (getHeight() / 2 - y) / detaZoom;
            }
            PointF point = matrixPoint(_x, _y);
            int tempX = (int)point.x;

            int tempy = (int)point.y;

            Log.v(TAG, String.format("[FLOW](%f,%f) setZoomPoint( %d, %d)", x, y, tempX, tempy));

            // Puts x in the upper 16 bits and y in the lower bits; for example, x 1500 and y 1200
            // give 1500*65536 + 1200 = 98,305,200.
            return (tempX << 16) + tempy;
        }

        public void setPoint(float x, float y){
            this.x = x;
            this.y = y;
        }

        /**
         * Uses (540, 960) when the view has no size yet.
         */
        public void toDefault () {
            x = getWidth() / 2;
            y = getHeight() / 2;

            if (x * y == 0) {
                x = 540.0f;
                y = 960.0f;
            }
        }

        public void toCenter (float detaX, float detaY) {
            toDefault();
            x += detaX;
            y += detaY;
            isCenter = true;
        }
    }

    public int getCurrentZoom() {
        return mZoomValue;
    }

    public void unMask() {
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    public void mask() {
        setBackgroundColor(getResources().getColor(R.color.help_mask_color));
    }

    /**
     * Takes effect only if set before the pending one-shot frame arrives.
     */
    public void cancelFroozen() {
        mCancelFroozen = true;
    }

    private void resumeFroozen() {
        mCancelFroozen = false;
    }

    /**
     * Shows a non-cancelable error dialog whose button finishes the activity; if the dialog cannot
     * be shown, the activity is finished at once.
     */
    public static void showErrorAndFinish(final Activity activity, int msgId) {
        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }};

        TypedValue out = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, out, true);
        try {
            new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(R.string.camera_error_title)
            .setMessage(msgId)
            .setNeutralButton(R.string.dialog_ok, buttonListener)
            .setIcon(out.resourceId)
            .show();
        } catch (Exception e1) {
            activity.finish();
        }
    }

    public boolean isDragSupport() {
        return mIsDragSupport;
    }
}
