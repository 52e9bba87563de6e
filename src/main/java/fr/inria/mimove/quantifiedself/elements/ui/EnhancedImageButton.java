/*
 * An ImageButton that records every resource id passed to setImageResource, so callers can read
 * back which image resource it was last given.
 */
package fr.inria.mimove.quantifiedself.elements.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import fr.inria.mimove.quantifiedself.R;

/**
 * An image button that remembers the last image resource it was given
 *
 */
public class EnhancedImageButton extends ImageButton {
    /**
     * Starts as ic_add, so getImageResource reports that id until setImageResource is first
     * called; images set through other setters are not tracked.
     */
    private int mImageResource = R.drawable.ic_add;

    public EnhancedImageButton(Context context) {
        super(context);
    }

    public EnhancedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageResource(int resId) {
        mImageResource = resId;
        super.setImageResource(resId);
    }

    public int getImageResource(){
        return mImageResource;
    }
}
