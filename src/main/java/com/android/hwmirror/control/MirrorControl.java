/*
 * Wires a brightness plus/minus button pair inside an inflated or existing view group to a
 * listener. initialize must run first: it sets the root, fades it in and attaches one shared click
 * handler to both buttons, which reports each step to the listener stored by setListener. hide and
 * show fade that root and do nothing before initialize.
 */
package com.android.hwmirror.control;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.hwmirror.util.Util;
import com.ksdo.mcxb.R;

public class MirrorControl {
    private ViewGroup mRootView;
    private View mBrightnessPlus, mBrightnessMinus;

    public interface OnBrightnessBarChangedListener {
        public boolean onBrightnessChanged(boolean plus);
    }

    private OnBrightnessBarChangedListener mListener;

    public void setListener(OnBrightnessBarChangedListener listener) {
        mListener = listener;
    }

    /**
     * A ViewStub is inflated and the inflated view becomes the root; any other view must already
     * be a ViewGroup or the cast fails.
     */
    public void initialize(View ctrl) {
        if (ctrl instanceof ViewStub) {
            ViewStub stub = (ViewStub) ctrl;
            mRootView = (ViewGroup) stub.inflate();
        } else {
            mRootView = (ViewGroup) ctrl;
        }
        show();
        mBrightnessPlus = mRootView.findViewById(R.id.brightnessbar_plus);
        mBrightnessMinus = mRootView.findViewById(R.id.brightnessbar_minus);
        mBrightnessPlus.setOnClickListener(mOnClickListener);
        mBrightnessMinus.setOnClickListener(mOnClickListener);
    }

    /**
     * The listener's boolean result is ignored, and any clicked view other than the plus button
     * counts as minus.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mListener) {
                mListener.onBrightnessChanged(v.getId() == R.id.brightnessbar_plus);
            }
        }
    };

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

}
