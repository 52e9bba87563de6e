/*
 * Pairs visibility with clickability, so a hidden view keeps its layout space but ignores clicks.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.view.View;

public class ViewUtils {

    public static void makeViewVisible(View v){
        v.setClickable(true);
        v.setVisibility(View.VISIBLE);
    }
    public static void makeViewInvisible(View v){
        v.setClickable(false);
        v.setVisibility(View.INVISIBLE);
    }
}
