package com.dalrerio.browser.other.rate;

import android.animation.Animator;

/**
 * An AnimatorListener with empty methods, so that a caller overrides only the one it needs.
 */
public class SimpleAnimationListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Empty, so a subclass overriding this need not call super.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
