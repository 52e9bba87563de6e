package fr.inria.mimove.quantifiedself.elements.controlers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transition where the page leaving to the left slides out as usual while the page coming
 * from the right fades in and grows from MIN_SCALE, as if it were underneath.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    /**
     * position is -1 for the page just left of the screen, 0 for the shown page and 1 for the
     * page just right of it.
     */
    @Override
    public void transformPage(View page, float position) {
        // Pages are reused, so each branch sets every property it changes.
        if (position < -1 || position > 1) {
            // Off screen
            page.setAlpha(0f);
        } else if (position <= 0) {
            // Shown page, or moving out to the left: the default slide
            page.setAlpha(1f);
            // Resets values the view may have kept from an earlier time on the right.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // Coming from the right: fade in and grow while the translation cancels the slide
            page.setAlpha(1f - position);
            // Cancels the pager's own slide, so the page stays in place while it grows.
            page.setTranslationX(page.getWidth() * -position);
            // At position 0.5 the page has alpha 0.5 and scale 0.875; at 1 it is invisible at
            // 0.75.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
