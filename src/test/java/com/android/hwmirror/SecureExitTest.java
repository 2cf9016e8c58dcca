/*
 * Checks what Mirror does on back. With the keyguard locked, the shadow window manager gains one
 * SecureExitComponent view with the secure_exit_bg colour and screen brightness 0.7, the activity
 * finishes, and the view is gone after 5 s of looper time. With the keyguard unlocked, the
 * activity only finishes and no such view appears.
 */
package com.android.hwmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import com.android.hwmirror.secureexit.SecureExitComponent;
import com.ksdo.mcxb.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

public class SecureExitTest extends MirrorTestBase {
    private List<View> exitWindows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // Only SecureExitComponent views are kept, so other windows the shadow window manager
        // tracks don't affect the size checks.
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews().stream()
                .filter(v -> v instanceof SecureExitComponent).collect(Collectors.toList());
    }

    private void setKeyguardLocked(boolean locked) {
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    @Test
    public void backOverTheLockScreenShowsTheExitWindowAndFinishes() {
        setKeyguardLocked(true);
        launch();
        mMirror.onBackPressed();
        // Straight after onBackPressed the activity is not yet finishing; both the finish and the
        // exit window come from work that the following idle runs.
        assertFalse(mMirror.isFinishing());
        idle();
        List<View> windows = exitWindows();
        assertEquals(1, windows.size());
        View window = windows.get(0);
        assertEquals(mMirror.getColor(R.color.secure_exit_bg),
                ((ColorDrawable) window.getBackground()).getColor());
        assertEquals(0.7f,
                ((WindowManager.LayoutParams) window.getLayoutParams()).screenBrightness, 0f);
        assertTrue(mMirror.isFinishing());

        // Five seconds of looper time is enough for the exit window to be removed again.
        idleFor(5000);
        assertTrue(exitWindows().isEmpty());
    }

    @Test
    public void backWhenUnlockedJustFinishes() {
        setKeyguardLocked(false);
        launch();
        mMirror.onBackPressed();
        // Runs posted work first, so an exit window added late would still be caught by the check
        // below.
        idle();
        assertTrue(exitWindows().isEmpty());
        assertTrue(mMirror.isFinishing());
    }
}
