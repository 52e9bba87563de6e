/*
 * Animates a float from 20 up to 300 over one second, slowing toward the end, which is the reverse
 * of the shrink range. The update listener passed in gets each frame's value and the animator
 * listener gets start and end events.
 */
package fr.inria.mimove.quantifiedself.features.home.animations;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

public class GrowArcAnimation implements ArcAnimation {
  private ValueAnimator growAnim = ValueAnimator.ofFloat(20F, 300F);

  GrowArcAnimation(final ValueAnimator.AnimatorUpdateListener animUpdateListener,
      Animator.AnimatorListener animListener) {
    growAnim.setInterpolator(new DecelerateInterpolator());
    growAnim.setDuration(1000);
    growAnim.addUpdateListener(animUpdateListener);
    growAnim.addListener(animListener);
  }

  @Override public ValueAnimator getAnimator() {
    return growAnim;
  }


}
