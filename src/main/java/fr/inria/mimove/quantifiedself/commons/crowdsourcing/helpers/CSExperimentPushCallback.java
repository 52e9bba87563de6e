/*
 * Push callback for experiments that tells the user when an upload does not go through. On a
 * failed or delayed push it logs the event id and posts a dialog to the main looper, built from
 * the stored context, with a title, a retry-later message and an OK button. A success is only
 * logged. Posting to the main looper has the dialog built and shown on the UI thread whatever
 * thread the push layer calls from.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;

public class CSExperimentPushCallback implements GoFlowPushCallback<CSExperiment> {


    private static final String Tag = "CSExperimentPushCallback";
    private GoFlowPushTask<CSExperiment> _pushTaskExperiment = null;
    /**
     * Used to build the dialogs, so it must be a context that can host a window, such as an
     * activity; an application context has no window token for a dialog.
     */
    private Context context;

    public CSExperimentPushCallback(Context context) {
        this.context = context;
    }

    @Override
    public void failedPush(long eventId) {
        Log.e(Tag, "Push failed: " + eventId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.exp_error_connexion).setCancelable(true)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            // Empty on purpose in effect: an AlertDialog button already dismisses
                            // the dialog when clicked.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setMessage(R.string.exp_retry_later).create();
                dialog.show();
            }
        });


    }

    @Override
    public void successPush(long eventId) {
        Log.d(Tag, "Push succeeded: " + eventId);

    }

    @Override
    public void delayedPush(final long eventId) {
        Log.d(Tag, "Push delayed: " + eventId);

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                // Any exception while building or showing the dialog is caught and dropped, so a
                // context that can no longer show one leaves only the log line.
                try {
                    AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                            .setTitle(R.string.exp_error_connexion)
                            .setCancelable(true)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                            .setMessage(R.string.exp_retry_later).create();
                    dialog.show();

                } catch (Exception e) {}
            }
        });


    }

    public void setTask(GoFlowPushTask<CSExperiment> pushTaskExperiment) {
        _pushTaskExperiment = pushTaskExperiment;
    }
}
