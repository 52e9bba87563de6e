/*
 * Animates a float from 300 down to 20 with a duration of 0, so the animator goes straight to its
 * end value when started. The update listener passed in gets the animated values and the animator
 * listener gets start and end events.
 */
package fr.inria.mimove.quantifiedself.features.home.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class CompleteArcAnimation implements ArcAnimation {
  private ValueAnimator completeAnim = ValueAnimator.ofFloat(300F, 20F);

  CompleteArcAnimation(final ValueAnimator.AnimatorUpdateListener animUpdateListener,
      Animator.AnimatorListener animListener) {
    completeAnim.setInterpolator(new DecelerateInterpolator());
    // Zero duration is the only difference from ShrinkArcAnimation, which covers the same range
    // over one second.
    completeAnim.setDuration(0);
    completeAnim.addUpdateListener(animUpdateListener);
    completeAnim.addListener(animListener);
  }

  @Override public ValueAnimator getAnimator() {
    return completeAnim;
  }
}
