/*
 * Holds the fog as a bitmap that drawFog fills with one translucent colour and onDraw copies to
 * the screen. Touches come in through onTouchEventDelegate, which builds a smoothed path, clears
 * the bitmap's pixels under a wide round stroke and tells the OnPaintListener. realease frees the
 * bitmap, and mHasFog keeps wipes from drawing into a freed or empty fog.
 */
package com.android.hwmirror.steamy.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

/**
 * The fog drawn over the mirror into a bitmap of the screen's size; a finger wipes it off along
 * its path.
 */
public class FogView extends View {
    private static final int FOG_COLOR = 0xE8ECF0;
    private static final float WIPE_WIDTH = 80f;

    public interface OnPaintListener {
        public void onPaint();
    }

    private final int mWidth;
    private final int mHeight;
    /**
     * Made at the first drawFog with the constructor's size, not the view's measured size.
     */
    private Bitmap mFogBitmap;
    private Canvas mFogCanvas;
    /**
     * True only after drawFog with alpha above 0; it is false whenever mFogCanvas is null, so
     * wipes never draw into a missing canvas.
     */
    private boolean mHasFog;
    private boolean mWiping;
    private final Path mWipePath = new Path();
    private final Paint mWipePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastX, mLastY;
    private OnPaintListener mListener;

    public FogView(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        // CLEAR makes the stroke erase pixels to transparent instead of painting over them.
        mWipePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mWipePaint.setStyle(Paint.Style.STROKE);
        mWipePaint.setStrokeCap(Paint.Cap.ROUND);
        mWipePaint.setStrokeJoin(Paint.Join.ROUND);
        mWipePaint.setStrokeWidth(WIPE_WIDTH);
    }

    public void setOnPaintListener(OnPaintListener listener) {
        mListener = listener;
    }

    /**
     * Fills the whole fog with the fog colour at that alpha; 0 clears it.
     */
    public void drawFog(int alpha) {
        if (mFogBitmap == null) {
            mFogBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mFogCanvas = new Canvas(mFogBitmap);
        }
        // Alpha goes in the top byte over the fog's RGB and must be 0..255; 256 would shift out of
        // the int and read as 0.
        mFogBitmap.eraseColor((alpha << 24) | FOG_COLOR);
        mHasFog = alpha > 0;
        invalidate();
    }

    /**
     * Wipes the fog along the finger's path; up or cancel ends the stroke.
     */
    public void onTouchEventDelegate(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mWiping = true;
                mWipePath.reset();
                mWipePath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mWiping) {
                    break;
                }
                // Each move adds a curve with the previous point as control and the midpoint as
                // end, smoothing the line between touch samples; the whole path is redrawn each
                // time, which clearing makes harmless.
                mWipePath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                if (mHasFog) {
                    mFogCanvas.drawPath(mWipePath, mWipePaint);
                    invalidate();
                    if (mListener != null) {
                        mListener.onPaint();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mWiping = false;
                mWipePath.reset();
                break;
        }
        // Kept on every event, down included, so the first move curves from the down point.
        mLastX = x;
        mLastY = y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFogBitmap != null) {
            canvas.drawBitmap(mFogBitmap, 0, 0, null);
        }
    }

    /**
     * Frees the fog bitmap; a later drawFog makes it again.
     */
    public void realease() {
        if (mFogBitmap != null) {
            mFogBitmap.recycle();
            mFogBitmap = null;
            mFogCanvas = null;
        }
        mHasFog = false;
    }
}
