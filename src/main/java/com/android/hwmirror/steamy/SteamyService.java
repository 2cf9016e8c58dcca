/*
 * Runs a fog-on-the-mirror effect. A full-screen FogView is added to the activity's fog container,
 * and a RecordThread created on each resume posts messages to BlowHandler, where message 1 turns
 * the fog on or off with a fade-in or fade-out frame animation. Fog state lives in isFog and is
 * reported to the effect listener through setIsFog. isPanit records that the user has drawn on the
 * fog, which decides how back clears it. Touches reach the fog view only while enabled, and
 * onDestroy drops the view so pending animation checks end.
 */
package com.android.hwmirror.steamy;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.hwmirror.IEffect;
import com.android.hwmirror.steamy.utils.RecordThread;
import com.android.hwmirror.steamy.views.FogView;
import com.android.hwmirror.util.ResourceUtil;
import com.ksdo.mcxb.R;

public class SteamyService implements IEffect, FogView.OnPaintListener {
    private ViewGroup layoutFogs;
    private Activity mActivity;
    private FogView mFogView;
    private RecordThread rThread = null;

    private IEffect.OnEffectListener mEffectListener;
    private boolean mIsEnable = true;

    BlowHandler handler = new BlowHandler();

    private boolean isFog;
    private boolean isPanit = false;

    public SteamyService(Activity activity, IEffect.OnEffectListener listener) {
        mActivity = activity;
        mEffectListener = listener;

        // Real metrics include the system bars, so the fog view covers the whole physical screen.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        layoutFogs = activity.findViewById(ResourceUtil.getId(activity, "ck_layoutFogs"));
        mFogView = new FogView(activity, dm.widthPixels, dm.heightPixels);
        layoutFogs.addView(mFogView);
        mFogView.setOnPaintListener(this);

    }

    /**
     * This waits for the animation to be done on UI thread, then draws the
     * fog if it is still shown and clears the background
     * 
     * @param an
     *            Animation Drawable
     * @param alpha
     *            Alpha of the fog drawn once the animation is done
     */
    private void checkIfAnimationDone(final AnimationDrawable an, final int alpha) {
        // Polls once a second and reschedules itself until the animation shows its last frame; a
        // null fog view after onDestroy ends the chain.
        int timeBetweenChecks = 1000;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (mFogView == null) {
                    return;
                }
                if (an.getCurrent() != an.getFrame(an.getNumberOfFrames() - 1)) {
                    checkIfAnimationDone(an, alpha);
                } else {
                    if (isFog) {
                        mFogView.drawFog(alpha);
                    }
                    mFogView.setBackground(null);
                }

            }
        }, timeBetweenChecks); // delay
    }

    public synchronized void onResume() {
        pauseRThread();
        // A new thread is made on every resume after the old one is paused, since a Java thread
        // that has finished cannot be started again.
        rThread = new RecordThread(handler);
        if (!rThread.isAlive())
            rThread.start();
    }

    private void pauseRThread() {
        if (rThread != null) {
            rThread.pause();
            try {
                // Waits at most two seconds for the old thread to stop, so resume and pause cannot
                // hang on it.
                rThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("SteamyService", "wait record thread met InterruptedException");
            }
        }
    }

    public synchronized void onPause() {
        pauseRThread();
        if (mFogView != null) {
            if (isFog) {

                // Plays the fade-out animation while the drawn fog is cleared at once; the poll
                // then clears the background after the last frame.
                mFogView.setBackgroundResource(R.drawable.ck_fog_2);
                AnimationDrawable f_fog_out = (AnimationDrawable) mFogView.getBackground();
                f_fog_out.start();
                mFogView.drawFog(0);
                this.checkIfAnimationDone(f_fog_out, 0);
                setIsFog(false);
            }
            mFogView.realease();
        }

    }

    @Override
    public void onPaint() {
        isPanit = true;
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    public boolean onBackPressed() {
        if (isFog) {
            // Fog the user has drawn on is cleared at once with no animation; otherwise the
            // fade-out plays. Either way, back is consumed while fog is shown.
            if (isPanit) {
                mFogView.drawFog(0);
                mFogView.setBackground(null);
                isPanit = false;
                setIsFog(false);
            } else {
                mFogView.setBackgroundResource(R.drawable.ck_fog_2);
                AnimationDrawable f_fog_out = (AnimationDrawable) mFogView.getBackground();
                f_fog_out.start();
                mFogView.drawFog(0);
                this.checkIfAnimationDone(f_fog_out, 0);
                setIsFog(false);
            }
            return true;
        } else {
            return false;
        }
    }

    private void setIsFog(boolean isFog) {
        this.isFog = isFog;
        if (mEffectListener != null) {
            mEffectListener.OnEffect(this, isFog);
        }
    }

    class BlowHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!mIsEnable) {
                return;
            }
            if (mFogView != null) {
                switch (msg.what) {
                case 1:
                    // A toggle while fog is shown stops any fade-in still running; a background
                    // that is missing or not an AnimationDrawable throws, and the exception is
                    // ignored.
                    if (isFog) {
                        try {
                            AnimationDrawable f_fog_out = (AnimationDrawable) mFogView
                                    .getBackground();
                            if (f_fog_out.isRunning()) {
                                f_fog_out.stop();
                            }
                        } catch (Exception e) {

                        }
                        mFogView.drawFog(0);
                        setIsFog(false);
                    } else {
                        setIsFog(true);

                        // Scales arg1 by 255/55, e.g. 22 becomes 102 and 55 becomes 255; the value
                        // is sent on as message 2 one second later.
                        int ave = (int) (msg.arg1 * 255 / 55.0);
                        mFogView.setBackgroundResource(R.drawable.ck_fog_1);
                        AnimationDrawable f_fog_in = (AnimationDrawable) mFogView.getBackground();
                        f_fog_in.start();
                        // Full-opacity fog is drawn once the fade-in reaches its last frame, if
                        // the fog is still on by then.
                        checkIfAnimationDone(f_fog_in, 255);
                        Message msg2 = new Message();
                        msg2.arg1 = ave;
                        msg2.what = 2;
                        this.sendMessageDelayed(msg2, 1000);
                    }

                    break;
                case 2:
                    int alpha = msg.arg1;
                    break;
                }
            }
        }
    }

    public void dispatchTouchEvent(MotionEvent event) {
        if (mFogView == null) {
            return;
        }
        if (mIsEnable) {
            mFogView.onTouchEventDelegate(event);
        } else {
            // While disabled, a cancelled copy of the event ends any gesture the fog view is
            // tracking; the copy is recycled because obtain allocated it.
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            mFogView.onTouchEventDelegate(cancelEvent);
            cancelEvent.recycle();
        }
    }

    public void onDestroy() {
        mActivity = null;
        layoutFogs = null;
        if (mFogView != null) {
            mFogView.setBackground(null);
        }
        mFogView = null;
        mEffectListener = null;
    }

    public void enable(boolean enable) {
        mIsEnable = enable;
        // Resets the fog state directly rather than through setIsFog, so the effect listener is
        // not told. mFogView must still be set, so this has to run before onDestroy.
        mFogView.drawFog(0);
        mFogView.setBackground(null);
        isPanit = false;
        isFog = false;
    }

}
