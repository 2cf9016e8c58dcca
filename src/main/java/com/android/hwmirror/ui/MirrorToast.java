/*
 * Shows a text message above the activity's content and fades it out one second after the last
 * call to show it. The layout is added to the window's decor view once, at construction, and then
 * reused by every message.
 */
package com.android.hwmirror.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.hwmirror.util.Util;
import com.ksdo.mcxb.R;

public class MirrorToast {

    private View mToastLayout;
    private TextView mToast;
    private Handler mHandler;

    /**
     * Uses Util.fadeOut instead of hiding the view at once; show cancels this fade if it is still
     * running.
     */
    private final Runnable mDispearRunnable = new Runnable() {
        @Override
        public void run() {
            Util.fadeOut(mToastLayout);
        }
    };

    public MirrorToast(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        activity.getLayoutInflater().inflate(R.layout.mirror_text_toast, rootView);
        // inflate with a root returns the root itself, so the newly added layout is taken as the
        // decor view's last child.
        mToastLayout = rootView.getChildAt(rootView.getChildCount() - 1);
        mToast = mToastLayout.findViewById(R.id.message);
        // Uses the looper of the thread that builds the toast, so it must be constructed on a
        // thread with a looper, such as the UI thread.
        mHandler = new Handler();
    }

    public void showMessage(String message) {
        mToast.setText(message);
        show();
    }

    private void show () {
        if (mToastLayout == null) {
            return;
        }
        // Restarts the one-second timer on each call, so messages shown in quick succession stay
        // visible.
        mHandler.removeCallbacks(mDispearRunnable);
        mToastLayout.animate().cancel();
        mToastLayout.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mDispearRunnable, 1000);
    }

    public void cancel() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mDispearRunnable);
        }
        if (mToastLayout == null) {
            return;
        }
        mToastLayout.setVisibility(View.GONE);
    }
}
