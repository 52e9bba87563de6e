// Stand-in for AndroidSwipeLayout's SimpleSwipeListener (the library is not served on Maven
// Central): a listener that ignores every event it does not override.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
