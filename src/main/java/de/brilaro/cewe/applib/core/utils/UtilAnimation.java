package de.brilaro.cewe.applib.core.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The fades of the app's views.
 */
public final class UtilAnimation {
    public static final long DURATION = 250;

    private UtilAnimation() {
    }

    /**
     * Fades the view in (it becomes visible at once).
     */
    public static Animator animateAppearance(View view) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(DURATION);
        animator.start();
        return animator;
    }

    /**
     * Fades the view out; it stays in its parent.
     */
    public static Animator animateDisappearance(View view) {
        Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f).setDuration(DURATION);
        animator.start();
        return animator;
    }
}
