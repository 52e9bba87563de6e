package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import fr.inria.mimove.quantifiedself.R;

public class DialogUtils {

    /**
     * Shows the text with a single OK button that closes the dialog.
     */
    public static void showOkDialogWithText(Context context, String text) {
        // A null listener means the OK button only dismisses the dialog; nothing is reported back.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
