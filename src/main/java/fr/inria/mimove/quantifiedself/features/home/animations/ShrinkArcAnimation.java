/*
 * Animates a float from 300 down to 20 over one second, slowing toward the end, which mirrors
 * GrowArcAnimation. The update listener passed in gets each frame's value and the animator
 * listener gets start and end events.
 */
package fr.inria.mimove.quantifiedself.features.home.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class ShrinkArcAnimation implements ArcAnimation {
  private ValueAnimator shrinkAnim = ValueAnimator.ofFloat(300F, 20F);

  ShrinkArcAnimation(final ValueAnimator.AnimatorUpdateListener animUpdateListener,
      Animator.AnimatorListener animListener) {
    shrinkAnim.setInterpolator(new DecelerateInterpolator());
    shrinkAnim.setDuration(1000);
    shrinkAnim.addUpdateListener(animUpdateListener);
    shrinkAnim.addListener(animListener);
  }

  @Override public ValueAnimator getAnimator() {
    return shrinkAnim;
  }
}
