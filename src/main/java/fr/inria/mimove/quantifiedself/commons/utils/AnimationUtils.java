/*
 * Small helper for reading animation progress.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.animation.ValueAnimator;

public class AnimationUtils {
	public static final int SHOW_SCALE_ANIM_DELAY = 150;

	/**
	 * For example, 75 ms played of 300 ms gives 0.25, capped at 1, before the interpolator maps
	 * it.
	 */
	public static float getAnimatedFraction(ValueAnimator animator) {
		float fraction = Math.min((float) animator.getCurrentPlayTime() / animator.getDuration(), 1f);
		return animator.getInterpolator().getInterpolation(fraction);
	}
}
