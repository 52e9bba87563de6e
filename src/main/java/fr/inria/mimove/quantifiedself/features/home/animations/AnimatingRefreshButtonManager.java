/*
 * Spins a floating action button with an endlessly repeating rotation, loaded from the rotate
 * animation resource, while a refresh is flagged. onRefreshBeginning starts it only when no
 * refresh is flagged, and stopAnimation clears both the flag and the button's animation.
 */
package fr.inria.mimove.quantifiedself.features.home.animations;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fr.inria.mimove.quantifiedself.R;

public class AnimatingRefreshButtonManager {

  private final FloatingActionButton mRefreshItem;
  private final Animation mRotationAnimation;
  /**
   * Set when a refresh begins and reset by stopAnimation, so a begin while rotating is ignored.
   */
  private boolean mIsRefreshInProgress = false;

  public AnimatingRefreshButtonManager(Context context, FloatingActionButton item) {
    this.mRefreshItem = item;
    mRotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
    mRotationAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
    // Infinite repeats keep the button spinning until stopAnimation clears its animation.
    mRotationAnimation.setRepeatCount(Animation.INFINITE);
  }

  public void onRefreshBeginning() {
    if (mIsRefreshInProgress) {
      return;
    }
    // stopAnimation resets the flag to false, so it must run before the flag is set; in the other
    // order the flag would stay false and the next begin would restart the rotation.
    stopAnimation();
    mIsRefreshInProgress = true;
    mRefreshItem.startAnimation(mRotationAnimation);
  }

  public void stopAnimation() {
    mIsRefreshInProgress = false;
    if (mRefreshItem == null) {
      return;
    }
    mRefreshItem.clearAnimation();
  }
}
