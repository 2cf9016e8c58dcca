/*
 * Drives a camera zoom bar made of a seek bar and plus/minus buttons, using bar positions as
 * indexes into the camera's zoom ratio list. initialize sets the root view, reads the ratios and
 * sets up the bar. Every change, whether from a drag, a button or a double tap, goes through
 * setProgress into the seek bar listener, which lets the external listener accept or refuse it.
 * Accepted positions are kept in mCurrentProgress, which also picks the ratio reported when
 * zooming stops and the ratio put in the accessibility description.
 */
package com.android.hwmirror.control;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

import com.android.hwmirror.util.Util;
import com.ksdo.mcxb.R;

import java.util.List;

public class ZoomControl {
    private ViewGroup mRootView;
    private View mZoomPlus, mZoomMinus;
    private SeekBar mZoomSeekbar;
    /**
     * Last accepted bar position; it also indexes mZoomRatios, and the bar is snapped back to it
     * when a change is refused.
     */
    private int mCurrentProgress;
    private int mZoomStep;
    private List<Integer> mZoomRatios;

    public interface OnZoomBarChangedListener {
        public boolean onZoomChanged(int progress);
        public void onZoomStoped(int ratio);
    }

    private OnZoomBarChangedListener mListener;

    public void setListener(OnZoomBarChangedListener listener) {
        mListener = listener;
    }

    public void initialize(View ctrl, Camera.Parameters p) {
        if (ctrl instanceof ViewStub) {
            ViewStub stub = (ViewStub) ctrl;
            mRootView = (ViewGroup) stub.inflate();
        } else {
            mRootView = (ViewGroup) ctrl;
        }
        show();
        mZoomRatios = p.getZoomRatios();
        mZoomPlus = mRootView.findViewById(R.id.zoombar_plus);
        mZoomMinus = mRootView.findViewById(R.id.zoombar_minus);
        mZoomPlus.setOnClickListener(mOnClickListener);
        mZoomMinus.setOnClickListener(mOnClickListener);
        mZoomSeekbar = mRootView.findViewById(R.id.zoombar_seekbar);
        initializeSeekBar(p);
    }

    /**
     * The change listener is detached while max and progress are set, so this setup does not call
     * back into the external listener; it is reattached afterwards.
     */
    private void initializeSeekBar(Camera.Parameters param) {
        int zoomMax = param.getMaxZoom();
        int currValue = param.getZoom();
        Log.v("ZoomBar", "initializeSeekBar zoomMax :" + zoomMax + " currentZoom:" + currValue);
        mZoomSeekbar.setOnSeekBarChangeListener(null);
        mZoomStep = 1;
        // Only a third of the camera's zoom range is offered on the bar
        mZoomSeekbar.setMax(zoomMax / 3);
        mCurrentProgress = currValue;
        mZoomSeekbar.setProgress(currValue);
        mZoomSeekbar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        updateSeekbarContentDescription();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons move by mZoomStep and clamp to the bar range, e.g. plus at progress 10 with
            // max 10 stays at 10; the new value reaches the listener through onProgressChanged.
            int zoomTmp = mCurrentProgress;
            switch (v.getId()) {
                case R.id.zoombar_minus:
                    if (mCurrentProgress - mZoomStep < 0) {
                        zoomTmp = 0;
                    } else {
                        zoomTmp = mCurrentProgress - mZoomStep;
                    }

                    break;
                case R.id.zoombar_plus:
                    if (mCurrentProgress + mZoomStep > mZoomSeekbar.getMax()) {
                        zoomTmp = mZoomSeekbar.getMax();
                    } else {
                        zoomTmp = mCurrentProgress + mZoomStep;
                    }

                    break;
                default:
                    Log.w("ZoomBar", "mOnClickListener unknow item clicked.");
                    return;
            }

            mZoomSeekbar.setProgress(zoomTmp);
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mListener != null) {
                mListener.onZoomStoped(mZoomRatios.get(mCurrentProgress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A change is kept only if a listener exists and accepts it; otherwise the final
            // setProgress restores the previous position. When the change is accepted, that call
            // sees an unchanged value and does not recurse.
            if (progress != mCurrentProgress) {
                if (mListener != null && mListener.onZoomChanged(progress)) {
                    mCurrentProgress = progress;
                    // Reposting replaces any pending announcement, so a burst of changes yields
                    // one accessibility update 200 ms after the last one.
                    mZoomSeekbar.removeCallbacks(mPerformAccessibilityVoiceAction);
                    mZoomSeekbar.postDelayed(mPerformAccessibilityVoiceAction, 200);
                    // Button and double-tap changes have no touch-stop event, so the chosen ratio
                    // is reported here instead.
                    if (!fromUser) {
                        mListener.onZoomStoped(mZoomRatios.get(mCurrentProgress));
                    }
                }
                mZoomSeekbar.setProgress(mCurrentProgress);
            }
        }
    };

    private Runnable mPerformAccessibilityVoiceAction = new Runnable() {
        public void run() {
            if (mZoomSeekbar != null) {
                updateSeekbarContentDescription();
                mZoomSeekbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        }
    };

    /**
     * Toggles between no zoom and the bar maximum; the change does not come from the user, so
     * onProgressChanged also reports the stop.
     */
    public void onDoubleTap() {
        int zoomProgress = mCurrentProgress == 0 ? mZoomSeekbar.getMax() : 0;
        mZoomSeekbar.setProgress(zoomProgress);
    }

    public void hide() {
        if (mRootView != null) {
            Util.fadeOut(mRootView);
        }
    }

    public void show() {
        if (mRootView != null) {
            Util.fadeIn(mRootView);
        }
    }

    /**
     * Ratios are read as hundredths: 250 gives 2 + 0.50 = 2.5. Without a ratio list the factor is
     * 1.0.
     */
    private float getZoomTimes() {
        float times;
        if (mZoomRatios == null) {
            times = 1.0f;
        } else {
            int val = mZoomRatios.get(mCurrentProgress);
            int intpart = val / 100;
            int decimalpart = val % 100;
            times = (float) (intpart + 0.01 * decimalpart);
        }
        return times;
    }

    private void updateSeekbarContentDescription() {
        if (mZoomSeekbar != null) {
            mZoomSeekbar.setContentDescription(String.format(
                    mZoomSeekbar.getResources().getString(R.string.accessibility_zoom_level),
                    getZoomTimes()));
        }
    }
}
