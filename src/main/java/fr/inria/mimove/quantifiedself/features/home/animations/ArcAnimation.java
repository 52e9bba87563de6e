/*
 * Lets callers get the ValueAnimator behind any arc animation step.
 */
package fr.inria.mimove.quantifiedself.features.home.animations;

import android.animation.ValueAnimator;

public interface ArcAnimation {
  ValueAnimator getAnimator();
}
