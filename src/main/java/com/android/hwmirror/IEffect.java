/*
 * Lets an effect report switching on or off; Mirror hides its controls meanwhile.
 */
package com.android.hwmirror;

/**
 * An effect drawn over the mirror, such as the fog, which reports when it comes on and goes off.
 */
public interface IEffect {
    public interface OnEffectListener {
        public void OnEffect(IEffect effect, boolean isOn);
    }
}
