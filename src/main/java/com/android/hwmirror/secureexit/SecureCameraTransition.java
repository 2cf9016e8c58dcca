/*
 * Shows a full-screen translucent overlay window that can appear over the lock screen while a
 * secure camera session starts. The window is removed on request or by itself after five seconds.
 * startTransitionWindow builds the view from the secure_exit layout plus an optional extra layout,
 * hands the caller's callback to it and adds it through the window manager. finishTransition
 * removes whatever view mContent holds and clears the field, so later calls do nothing.
 */
package com.android.hwmirror.secureexit;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Trace;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ksdo.mcxb.R;

public class SecureCameraTransition {
    Activity mActivity;
    View mContent;

    public SecureCameraTransition(Activity activity) {
        mActivity = activity;
    }

    public void startTransitionWindow(int content, TransitionStartCallback listener) {
        Log.i("SecureCameraTransition", "startTransitionWindow enter");
        WindowManager windowManager = (WindowManager)
        mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.FILL;
        // Brightness is set for this window only, at 70% of the maximum.
        params.screenBrightness = 0.7f;
        LayoutInflater inflater = mActivity.getLayoutInflater();
        mContent = inflater.inflate(R.layout.secure_exit, null);
        // -1 means no extra layout; any other id is inflated and nested inside the root.
        if (content != -1) {
            View addView = inflater.inflate(content, null);
            ((ViewGroup) mContent).addView(addView);
        }
        // The root of the secure_exit layout has to be a SecureExitComponent for this cast and the
        // listener hand-off to work.
        SecureExitComponent sec = (SecureExitComponent) mContent;
        mContent.setBackgroundColor(mContent.getResources().getColor(R.color.secure_exit_bg));
        sec.setListener(listener);
        // The trace section covers only adding the window, so its cost shows up separately in
        // system traces.
        Trace.traceBegin(Trace.TRACE_TAG_CAMERA, "SecureCameraTransition.addView");
        windowManager.addView(mContent, params);
        mContent.setVisibility(View.VISIBLE);
        // Removes the transition window after 5 seconds
        mContent.postDelayed(new Runnable() {

            @Override
            public void run() {
                finishTransition();
            }
        }, 5000);
        Trace.traceEnd(Trace.TRACE_TAG_CAMERA);
        Log.i("SecureCameraTransition", "startTransitionWindow exit");
    }

    /**
     * The null check makes removal run once, whether the timer or a caller gets here first.
     */
    public void finishTransition() {
        if (mContent != null) {
            Log.i("SecureCameraTransition", "SecureCameraTransition.finishTransition begin");
            WindowManager windowManager = (WindowManager)
            mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(mContent);
            mContent = null;
            Log.i("SecureCameraTransition", "SecureCameraTransition.finishTransition end");
        }
    }

}
