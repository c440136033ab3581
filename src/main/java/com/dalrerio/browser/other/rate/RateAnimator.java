/*
 * Static factories, each building an ObjectAnimator for one named float property of a view.
 * Duration, interpolator and starting are left to the caller, and each property name must match
 * the view's setter.
 */
package com.dalrerio.browser.other.rate;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * One-property animators for the rate-us prompt's hand.
 */
public class RateAnimator {

    public static ObjectAnimator getTranslateXAnimator(View view, float from, float to) {
        // translationX is a pixel offset from the laid-out position, so going from 0 to 100 moves
        // the view 100 px to the right.
        return ObjectAnimator.ofFloat(view, "translationX", from, to);
    }

    public static ObjectAnimator getTranslateYAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, "translationY", from, to);
    }

    public static ObjectAnimator getAlphaAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, "alpha", from, to);
    }

    public static ObjectAnimator getScaleXAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, "scaleX", from, to);
    }

    public static ObjectAnimator getScaleYAnimator(View view, float from, float to) {
        return ObjectAnimator.ofFloat(view, "scaleY", from, to);
    }
}
