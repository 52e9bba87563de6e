/*
 * Sweeps a float from 0 to 360 over two seconds at constant speed, then jumps back to 0 and
 * repeats forever, so it runs until the caller cancels the returned animator. Only an update
 * listener is attached, so it reports no start or end events.
 */
package fr.inria.mimove.quantifiedself.features.home.animations;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

final class RotateArcAnimation implements ArcAnimation {

  private ValueAnimator rotateAnim = ValueAnimator.ofFloat(0F, 360F);

  RotateArcAnimation(final ValueAnimator.AnimatorUpdateListener animUpdateListener) {
    rotateAnim.setInterpolator(new LinearInterpolator());
    rotateAnim.setDuration(2000);
    rotateAnim.addUpdateListener(animUpdateListener);
    rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
    rotateAnim.setRepeatMode(ValueAnimator.RESTART);
  }

  @Override public ValueAnimator getAnimator() {
    return rotateAnim;
  }
}
