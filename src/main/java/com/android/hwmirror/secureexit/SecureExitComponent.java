/*
 * A layout root that fires its TransitionStartCallback the first time it is attached to a window,
 * then drops it.
 */
package com.android.hwmirror.secureexit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root of the secure exit window; tells its callback once, when the window shows it.
 */
public class SecureExitComponent extends FrameLayout {
    private TransitionStartCallback mListener;

    public SecureExitComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TransitionStartCallback listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mListener != null) {
            // The listener is cleared before the call, so a later re-attach, or one the callback
            // itself causes, does not call it twice.
            TransitionStartCallback listener = mListener;
            mListener = null;
            listener.onTransitionStart();
        }
    }
}
