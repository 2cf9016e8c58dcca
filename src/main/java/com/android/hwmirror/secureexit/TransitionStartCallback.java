/*
 * Mirror implements it to finish once the secure exit window shows.
 */
package com.android.hwmirror.secureexit;

/**
 * Told by SecureExitComponent when the secure exit window is shown.
 */
public interface TransitionStartCallback {
    public void onTransitionStart();
}
