// Stand-in for AndroidSwipeLayout's SwipeLayout (the library is not served on Maven Central): a
// FrameLayout whose last child is the surface and first child the bottom view. It shows the
// surface; open(), or a swipe to the left, slides the surface aside to show the bottom view, and
// close(), or a swipe to the right, brings it back. Listeners hear of each change.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only two callbacks here; the library's SwipeListener also has onStartOpen, onStartClose,
     * onUpdate and onHandRelease.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private boolean open;
    private float downX;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    public boolean isOpen() {
        return open;
    }

    /** Shown at once: the stand-in does not animate. */
    public void open(boolean smooth) {
        setOpen(true);
    }

    /**
     * smooth is ignored; the library animates when it is true.
     */
    public void close(boolean smooth) {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        if (this.open == open || getChildCount() < 2) {
            return;
        }
        this.open = open;
        place();
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (open) {
                l.onOpen(this);
            } else {
                l.onClose(this);
            }
        }
    }

    private void place() {
        View bottom = getChildAt(0);
        bottom.setVisibility(open ? VISIBLE : INVISIBLE);
        int shift = bottom.getWidth() > 0 ? bottom.getWidth() : getWidth();
        getSurfaceView().setTranslationX(open ? -shift : 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            place();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            place();
        }
    }

    private boolean isSwipe(MotionEvent event) {
        return Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && isSwipe(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isSwipe(event)) {
            setOpen(event.getX() < downX);
        }
        return true;
    }
}
