/*
 * Drives the fog through a launched Mirror. A loud fake microphone level brings fog, seen as an
 * AnimationDrawable background on the fog view. The tests check that the bars hide, that back
 * clears the fog before it finishes the activity, that quiet sound brings none, that pausing stops
 * the recording thread and that freezing cancels a wipe.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.hwmirror.steamy.SteamyService;
import com.android.hwmirror.steamy.views.FogView;
import com.ksdo.mcxb.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FogTest extends MirrorTestBase {
    private FogView fogView() {
        return (FogView) ((ViewGroup) view(R.id.ck_layoutFogs)).getChildAt(0);
    }

    private boolean barsShown() {
        return view(R.id.brightnessbar).getVisibility() == View.VISIBLE;
    }

    /** Blows into the microphone until the fog comes on, then goes quiet. */
    private void blow() throws InterruptedException {
        // Lowering the level as soon as the fog appears keeps a second blow from counting once
        // RecordThread's two-second quiet window ends.
        sMicAmplitude = 20000;
        await(() -> fogView().getBackground() instanceof AnimationDrawable);
        sMicAmplitude = 0;
        idle();
    }

    @Test
    public void blowBringsTheFogAndBackClearsIt() throws Exception {
        launch();
        blow();
        assertFalse(barsShown());
        idleFor(2000);
        assertNull(fogView().getBackground());

        // The first back is taken by the fog, which clears and brings the bars back; only the
        // second leaves.
        mMirror.onBackPressed();
        assertFalse(mMirror.isFinishing());
        idle();
        assertTrue(barsShown());
        mMirror.onBackPressed();
        assertTrue(mMirror.isFinishing());
    }

    @Test
    public void afterAWipeBackClearsAtOnce() throws Exception {
        launch();
        blow();
        idleFor(2000);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        touch(MotionEvent.ACTION_UP, 200, 300);
        mMirror.onBackPressed();
        assertNull(fogView().getBackground());
    }

    @Test
    public void aSecondBlowClearsTheFogAndQuietBringsNone() throws Exception {
        launch();
        // At 300, RecordThread's level is about 14, below its blow threshold of 40; the sleep
        // gives the recording thread real time to read.
        sMicAmplitude = 300;
        Thread.sleep(300);
        idleFor(3000);
        assertTrue(barsShown());

        blow();
        // Waiting 2000 ms outlasts RecordThread's blow interval, so the next loud sound counts as
        // a new blow and clears the fog.
        idleFor(2000);
        sMicAmplitude = 20000;
        await(this::barsShown);
    }

    @Test
    public void pauseStopsRecordingAndClearsTheFog() throws Exception {
        launch();
        blow();
        // Reads private fields by name, so renaming mSteamyService or rThread breaks this test.
        SteamyService steamy = ReflectionHelpers.getField(mMirror, "mSteamyService");
        Thread recorder = ReflectionHelpers.getField(steamy, "rThread");
        mController.pause();
        assertFalse(recorder.isAlive());
        idle();
        assertTrue(barsShown());
        mMirror.onBackPressed();
        assertTrue(mMirror.isFinishing());
    }

    @Test
    public void touchesWhileFrozenReachTheFogAsCancel() {
        launch();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        assertTrue(ReflectionHelpers.<Boolean>getField(fogView(), "mWiping"));
        mMirror.onPreviewFrozen(true);
        // FogView clears mWiping only on up or cancel, so the frozen mirror must turn this move
        // into one of them.
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        assertFalse(ReflectionHelpers.<Boolean>getField(fogView(), "mWiping"));
    }
}
