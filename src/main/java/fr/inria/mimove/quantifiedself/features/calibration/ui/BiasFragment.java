/*
 * Lets the user pick where the sound-level bias comes from: a default value downloaded over the
 * network, a value computed by local calibration, or a value typed in by the user. Each button
 * starts its own flow. The network and calibration flows fetch a value on a background AsyncTask
 * behind a progress dialog, then show a dialog where the result can be applied. The user flow
 * opens an input dialog directly. Every applied value is stored through ApplicationUtils under its
 * source, and updateSelectedSource then re-reads the stored bias and mode to refresh the shown
 * value and the checked radio button.
 */
package fr.inria.mimove.quantifiedself.features.calibration.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.exceptions.RequestException;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.NumberTextWatcher;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;

import java.io.IOException;

/**
 *  A fragment for bias management
 */
public class BiasFragment extends Fragment {

    /** logcat and fragment id */
    private final static String Tag = "BiasFragment";

    /** used to return error messages or positive answer by asynctasks*/
    private final static String CONNECTION_ERROR = "connerr";
    /**
     * Sentinel results returned by the network download task in place of a bias value;
     * onPostExecute compares them with equals to tell a failed connection and a missing value
     * apart from a numeric result.
     */
    private final static String NO_INFO = "noinfo";

    /** bundle arg */
    private static final String ARG_POSITION = "position";

    /** UI elements */
    private View rootView;
    /**
     * Kept as fields but only used inside onCreateView, where the click listeners are attached.
     */
    private Button _ButtonSetBiasNetwork;
    private Button _ButtonSetBiasUser;
    private Button _ButtonSetBiasCalibration;

    /** context */
    private Context context;

    /** request code for permissions request */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 38;

    /** create a new fragments */
    public static BiasFragment newInstance(int position) {
        // The page position is put in the arguments bundle under ARG_POSITION, so it is kept when
        // the fragment is re-created; nothing in this class reads it back.
        BiasFragment f = new BiasFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /** save context */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored so the tasks, dialogs and ApplicationUtils calls all use the host activity as
        // their context; it must be set before a task is created, because the task's
        // ProgressDialog is built from it at construction.
        context = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the stored bias on every start so the display matches any value changed while
        // the fragment was hidden; rootView is already set here because onCreateView runs before
        // onStart.
        updateSelectedSource();
    }

    @Override
    public void onResume() {
        Log.e(Tag, "onResume");
        super.onResume();
        // Refreshes again on resume, so coming back to the fragment always shows the current
        // stored bias and mode.
        updateSelectedSource();
    }

    /** inflates the layout containing the bias info and the three possible buttons
     *  which handle bias downloading and calibration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Add content
        rootView = inflater
                .inflate(R.layout.bias_layout, container, false);
        // First fill of the current value and checked source; this must come after the inflate
        // above because updateSelectedSource looks its views up in rootView.
        updateSelectedSource();

        // bias default value
        _ButtonSetBiasNetwork = (Button)rootView.findViewById(R.id.ButtonSetBiasNetwork);
        _ButtonSetBiasNetwork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh task is created on each click because an AsyncTask instance can be
                // executed only once; its String result is either a bias value or one of the two
                // sentinels.
                new AsyncTask<String, Void, String>()
                {
                    /** show dialog  for download */
                    final ProgressDialog dialog = new ProgressDialog(context);

                    @Override
                    protected void onPreExecute()
                    {
                        // Runs on the UI thread before the download starts, so the progress dialog
                        // stays visible for the whole background step and is dismissed first thing
                        // in onPostExecute.
                        dialog.setMessage(getResources().getString(R.string.load_default_bias_progress));
                        dialog.show();
                    }

                    @Override
                    protected String doInBackground(String... params)
                    {
                        try
                        {
                            // Concatenating with an empty string turns the returned bias into
                            // text, so a value such as 2.5 reaches onPostExecute as "2.5",
                            // alongside the sentinel strings.
                            return (ApplicationUtils.downloadDefaultBias(context) + "");
                        }
                        catch (IOException e)
                        {
                            Log.e(Tag, "IOException when getting default bias", e);
                            // An I/O failure is logged and reported as CONNECTION_ERROR; the error
                            // dialog that follows still offers to apply a network bias of 0.
                            return CONNECTION_ERROR;
                        }
                        catch (RequestException e)
                        {
                            // A RequestException maps to NO_INFO, which leads to a dialog offering
                            // to apply a network bias of 0.
                            return NO_INFO;
                        }
                    }

                    @Override
                    protected void onPostExecute(final String gain)
                    {
                        try
                        {
                            dialog.dismiss();
                            // There are three outcomes: a connection error and missing information
                            // both let the user store a network bias of 0.0 or cancel, while any
                            // other string is treated as a downloaded value and shown for
                            // confirmation.
                            if(CONNECTION_ERROR.equals(gain))
                            {
                                final AlertDialog.Builder alertDialog =
                                        new AlertDialog.Builder(context,
                                                R.style.AppCompatAlertDialogStyle);
                                alertDialog.setTitle(getResources().getString(R.string.error_dialog_title));
                                alertDialog.setMessage(getResources().getString(R.string.bias_download_failed));

                                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Choosing OK after a failed download still switches the
                                        // source to network with a bias of 0.0, then refreshes the
                                        // display to show it.
                                        ApplicationUtils.setCurrentBiasByNetwork(context, 0.0F);
                                        updateSelectedSource();
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setNegativeButton(getResources().getString(R.string.bias_cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.create().show();
                            }
                            else if(NO_INFO.equals(gain))
                            {
                                final AlertDialog.Builder alertDialog =
                                        new AlertDialog.Builder(context,
                                                R.style.AppCompatAlertDialogStyle);
                                alertDialog.setTitle(getResources().getString(R.string.error_dialog_title));
                                alertDialog.setMessage(getResources().getString(R.string.bias_no_info));

                                // The positive button here is labelled apply rather than OK, but
                                // it stores the same 0.0 network bias as the connection-error
                                // branch.
                                alertDialog.setPositiveButton(getResources().getString(R.string.bias_apply), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        ApplicationUtils.setCurrentBiasByNetwork(context, 0.0F);
                                        updateSelectedSource();
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setNegativeButton(getResources().getString(R.string.bias_cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.create().show();
                            }
                            else
                            {
                                final AlertDialog.Builder alertDialog =
                                        new AlertDialog.Builder(context,
                                                R.style.AppCompatAlertDialogStyle);
                                alertDialog.setTitle(getResources().getString(R.string.bias_dowload_succeed_title));
                                alertDialog.setMessage(getResources().getString(R.string.bias_download_succeded_message));
                                View dialoglayout = getLayoutInflater(savedInstanceState).inflate(R.layout.apply_bias_dialog, null);
                                // The value sits in an EditText, so the user can edit the
                                // downloaded number before applying it; whatever the field holds
                                // when apply is clicked is what gets stored.
                                final EditText displayedBias = (EditText)dialoglayout.findViewById(R.id.estimatedBiasValue);
                                displayedBias.setGravity(Gravity.CENTER);
                                // The value is followed by a space and the decibel label; the
                                // apply handler relies on that space to strip the label off again.
                                displayedBias.setText(gain + " " + getResources().getString(R.string.decibels));
                                alertDialog.setView(dialoglayout);
                                alertDialog.setPositiveButton(getResources().getString(R.string.bias_apply), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Splitting on spaces and taking the first piece drops the
                                        // unit: text "2.5" followed by a space and the label
                                        // yields "2.5", which is passed to setCurrentBiasByNetwork
                                        // as a string.
                                        String[] unitAndnumber = displayedBias.getText().toString().split(" ");
                                        ApplicationUtils.setCurrentBiasByNetwork(context, unitAndnumber[0]);
                                        updateSelectedSource();
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.setNegativeButton(getResources().getString(R.string.bias_cancel), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.create().show();
                            }
                        }
                        catch (Exception e) {}
                    }
                }
                        .execute();
            }
        });

        // set bias calibration button
        _ButtonSetBiasCalibration = (Button)rootView.findViewById(R.id.ButtonSetBiasCalibration);
        _ButtonSetBiasCalibration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check if we have the required permission
                if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new GetLocalCalibrationTask().execute();
                } else {
                    // Calling the fragment's own requestPermissions routes the answer to this
                    // fragment's onRequestPermissionsResult with request code 38.
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        // set bias button for user
        _ButtonSetBiasUser = (Button)rootView.findViewById(R.id.ButtonSetBiasUser);
        _ButtonSetBiasUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This dialog opens straight away with no background work. It is built with
                // create() first and its buttons are set through setButton.
                final AlertDialog build =
                        new AlertDialog.Builder(context,
                                R.style.AppCompatAlertDialogStyle).create();
                build.setTitle(getResources().getString(R.string.bias_user_succeed_title));
                build.setMessage(getResources().getString(R.string.bias_user_succeeded_message));
                View dialoglayout = getLayoutInflater(savedInstanceState).inflate(R.layout.apply_bias_user_dialog, null);
                final EditText newBiasValue = (EditText)dialoglayout.findViewById(R.id.newBiasValue);
                // NumberTextWatcher is installed as an InputFilter, so it acts on each edit as the
                // text is typed into the field.
                newBiasValue.setFilters(new InputFilter[] { new NumberTextWatcher(2, 3)});
                newBiasValue.setGravity(Gravity.CENTER);

                // Prefills the field with the last value the user entered, if one was stored; a
                // null result leaves the field empty.
                String saved = ApplicationUtils.getLastUserValue(context);
                if (saved != null) {
                    newBiasValue.setText(saved); }
                build.setView(dialoglayout);

                build.setButton(AlertDialog.BUTTON_POSITIVE,
                        getResources().getString(R.string.bias_apply),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Keeps the text before the first space, so a plain number such as
                                // "4" is stored as typed; an empty field splits into one empty
                                // string, which is passed on as it stands.
                                String[] unitAndnumber = newBiasValue.getText().toString().split(" ");
                                ApplicationUtils.setCurrentBiasByUser(context, unitAndnumber[0]);
                                updateSelectedSource();
                                dialog.cancel();
                            }
                        });
                build.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.bias_cancel),
                        new DialogInterface.OnClickListener()
                        {
                            // The cancel handler does nothing itself, since clicking any
                            // AlertDialog button already dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                build.show();

                try
                {
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard open so a value can be typed at once; any exception
                    // from this is caught and ignored after the dialog is already shown.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                catch (Exception e){}
            }
        });

        return rootView;
    }

    /**
     * Reads the stored bias and its mode from ApplicationUtils and mirrors them in the view: the
     * value followed by the decibel label, and one radio button checked for a known mode. It looks
     * its views up in rootView, so it can only run after onCreateView has inflated the layout.
     */
    public void updateSelectedSource()
    {
        String currentGainText = ApplicationUtils.getCurrentBias(context) + " " + getResources().getString(R.string.decibels);
        EditText currentGain = (EditText)rootView.findViewById(R.id.currentBiasValue);
        currentGain.setText(currentGainText);
        currentGain.setGravity(Gravity.CENTER);
        String gainMode = ApplicationUtils.getCurrentBiasMode(context);
        RadioButton cb_net = (RadioButton)rootView.findViewById(R.id.cb_set_network);
        RadioButton cb_user = (RadioButton)rootView.findViewById(R.id.cb_set_user);

        RadioButton cb_calibr = (RadioButton)rootView.findViewById(R.id.cb_set_calibration);
        // All three buttons are cleared first, so a mode other than the three listed leaves none
        // checked.
        cb_net.setChecked(false); cb_user.setChecked(false);
        cb_calibr.setChecked(false);
        switch(gainMode)
        {
            case "network":
                cb_net.setChecked(true);
                break;
            case "calibration":
                cb_calibr.setChecked(true);
                break;
            case "user":
                cb_user.setChecked(true);
                break;
        }
    }

    /** start the local calibration if permission has been given*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // check write permission
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty result array or a denial leaves calibration unstarted; clicking the button
            // again repeats the permission check.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new GetLocalCalibrationTask().execute();
            }
        }
    }

    /** task used to get the bias from the local calibration */
    private final class GetLocalCalibrationTask extends AsyncTask<String, Void, String> {
        /** show dialog  for loading */
        final ProgressDialog dialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute()
        {
            // Uses the same progress message as the network download.
            dialog.setMessage(getResources().getString(R.string.load_default_bias_progress));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // Converted to text like the network result; only an IOException produces null,
                // which onPostExecute reads as failure.
                return (ApplicationUtils.getBiasLocalCalibration(context) + "");
            }
            catch (IOException e)
            {
                Log.e(Tag, "IOException when getting calibration bias", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String gain)
        {
            try
            {
                dialog.dismiss();
                // A null result shows an error with a single OK button; otherwise the value is
                // offered for confirmation in the same editable layout as the network flow.
                if(gain == null)
                {
                    final AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(context,
                                    R.style.AppCompatAlertDialogStyle);
                    alertDialog.setTitle(context.getResources().getString(R.string.error_dialog_title));
                    alertDialog.setMessage(context.getResources().getString(R.string.bias_calibration_failed));
                    alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    alertDialog.create().show();
                }
                else
                {
                    final AlertDialog.Builder alertDialog =
                            new AlertDialog.Builder(context,
                                    R.style.AppCompatAlertDialogStyle);
                    alertDialog.setTitle(context.getResources().getString(R.string.bias_calibration_succeed_title));
                    alertDialog.setMessage(context.getResources().getString(R.string.bias_calibration_succeded_message));
                    View dialoglayout = LayoutInflater.from(context).inflate(R.layout.apply_bias_dialog, null);
                    final EditText displayedBias = (EditText)dialoglayout.findViewById(R.id.estimatedBiasValue);
                    displayedBias.setGravity(Gravity.CENTER);
                    displayedBias.setText(gain + " " + context.getResources().getString(R.string.decibels));
                    alertDialog.setView(dialoglayout);
                    alertDialog.setPositiveButton(context.getResources().getString(R.string.bias_apply), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Uses the same space split as the network flow: the first token of
                            // the field is stored, but as a calibration-sourced bias.
                            String[] unitAndnumber = displayedBias.getText().toString().split(" ");
                            ApplicationUtils.setCurrentBiasByCalibration(context, unitAndnumber[0]);
                            updateSelectedSource();
                            dialog.cancel();
                        }
                    });
                    alertDialog.setNegativeButton(context.getResources().getString(R.string.bias_cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    alertDialog.create().show();
                }
            }
            catch (Exception e) {}
        }
    }
}
