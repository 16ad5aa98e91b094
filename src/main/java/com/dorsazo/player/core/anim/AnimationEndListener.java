package com.dorsazo.player.core.anim;

import android.animation.Animator;

/**
 * An animator listener for callers that only care about the end (a cancel ends it too).
 */
public abstract class AnimationEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public abstract void onAnimationEnd(Animator animator);

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
