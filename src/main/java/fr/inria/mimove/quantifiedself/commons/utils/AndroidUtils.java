package fr.inria.mimove.quantifiedself.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtils {

    /**
     * Converts density-independent pixels to pixels, rounded: 16 dp is 32 px at density 2.0.
     */
    public static int dpToPx(Context context, int dp) {
        // Only the fractional part of the scale is rounded, so 0 dp is always 0 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The focused field gets the keyboard now; a field that takes focus later gets it through the
     * window's soft input state.
     */
    public static void showSoftKeyboard(Activity activity) {
        // Set before the focus check, so the keyboard still appears when nothing has focus yet.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT lets the system decline the request.
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token, so any view attached to the same window will
        // do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
