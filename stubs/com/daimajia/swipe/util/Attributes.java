// Stand-in for AndroidSwipeLayout's Attributes (the library is not served on Maven Central).
package com.daimajia.swipe.util;

public class Attributes {
    /** Single: opening a row closes the others; Multiple: rows open on their own. */
    public enum Mode {
        Single, Multiple
    }
}
