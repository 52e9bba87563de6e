/*
 * Shows the stored calibration series as a swipeable list with the average bias, and lets the user
 * clear the series or apply the bias. Rows live in the static measurements list, which
 * CalibrationPointFragment also appends to. fillCalibrationMeasurements loads the stored history
 * through XmlUtils once storage permission is held, requesting it first if needed. Accepting saves
 * the bias through ApplicationUtils and refreshes the BiasFragment at pager index 0. The context
 * and pager used by the dialogs are set in onAttach.
 */
package fr.inria.mimove.quantifiedself.features.calibration.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.NumberUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.features.calibration.controlers.CalibrationMeasurementAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SeriesFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    /**
     * Each row maps noise, reference and difference to a "number unit" string.
     * fillHistoryCalibration replaces the whole list with the stored series.
     */
    public static ArrayList<HashMap<String, String>> measurements = new ArrayList<>();
    public CalibrationMeasurementAdapter simpleAdpt;
    public EditText estimatedBias;
    private Button acceptButton;
    private Button clearAllButton;
    public ListView lv;
    /**
     * Static and set in onAttach; both dialogs are built with it.
     */
    private static Context context;
    ViewPager pager;
    private NumberUtils numberUtils = new NumberUtils();
    /**
     * Request code matched in onRequestPermissionsResult to load the history after a grant.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 36;

    private XmlUtils xmlUtils = null;

    public static SeriesFragment newInstance(int position) {
        SeriesFragment f = new SeriesFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        if (xmlUtils == null){
            xmlUtils = new XmlUtils((Activity)getActivity());
        }

        View rootView = inflater.inflate(
                R.layout.series, container, false);

        acceptButton = (Button) rootView.findViewById(R.id.ButtonAccept);
        clearAllButton = (Button) rootView.findViewById(R.id.ButtonClearAll);

        estimatedBias = (EditText) rootView.findViewById(R.id.estimatedBias);
        // Shows the bias of whatever the list holds now; an empty list gives 0.0.
        estimatedBias.setText(String.valueOf(getBias(measurements)) + " " + getResources().getString(R.string.decibels));

        // LV implementation
        lv = (ListView) rootView.findViewById(R.id.listView);

        clearAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setTitle(SeriesFragment.this.getResources().getString(R.string.bias_clear_history_title));
                alertDialog.setMessage(SeriesFragment.this.getResources().getString(R.string.bias_clear_history_message));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, SeriesFragment.this.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the adapter, the in-memory list, the shown bias and the
                                // stored series, in that order.
                                lv.setAdapter(null);
                                measurements.clear();
                                // Float-to-string concatenation gives "0.0", then a space and the
                                // unit, matching the format getBias produces.
                                estimatedBias.setText(0.0F + " " + getResources().getString(R.string.decibels));
                                xmlUtils.clearCalibration();
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, SeriesFragment.this.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();

            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(
                        context, R.style.AppCompatAlertDialogStyle);
                AlertDialog confirmationDialog = confirmationDialogBuilder.create();
                confirmationDialog.setTitle(getResources().getString(
                        R.string.apply_dialog_title));
                confirmationDialog.setMessage(getResources().getString(
                        R.string.apply_dialog_message));
                LayoutInflater inflater = getLayoutInflater(savedInstanceState);
                View view = inflater.inflate(R.layout.apply_bias_dialog, null);
                EditText estimatedBiasValue = (EditText) view.findViewById(R.id.estimatedBiasValue);
                estimatedBiasValue.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                // The dialog copies the displayed text, unit included.
                estimatedBiasValue.setText(estimatedBias.getText());

                confirmationDialog.setView(view);

                confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The text has the form "number unit"; the first token after
                                // splitting on the space is stored as the bias string.
                                String[] parts = estimatedBias.getText().toString().split(" ");
                                ApplicationUtils.setCurrentBiasByCalibration(context, parts[0]);
                                //validate the choice of the user
                                BiasFragment frag = (BiasFragment) ((Calibration.CalibPagerAdapter) pager.getAdapter()).getRegisteredFragment(0);
                                frag.updateSelectedSource();
                            }
                        });
                confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                confirmationDialog.show();
            }
        });

        return rootView;

    }


    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The pager is found on the host activity, so it is available once the fragment is
        // attached.
        pager = (ViewPager) activity.findViewById(R.id.pager_calib);
    }

    public void fillHistoryCalibration(){
        // Swaps in the stored series, then builds a single-open swipe adapter over it so that only
        // one row can be open at a time.
        SeriesFragment.measurements = xmlUtils.getMeasurements();
        SeriesFragment.this.simpleAdpt = new CalibrationMeasurementAdapter(getActivity(),
                SeriesFragment.measurements);
        SeriesFragment.this.lv.setAdapter(SeriesFragment.this.simpleAdpt);

        SeriesFragment.this.simpleAdpt.setMode(Attributes.Mode.Single);

        SeriesFragment.this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getChildAt takes an index among the visible rows, so the first visible position
                // is subtracted; tapping a row opens its swipe layout.
                SwipeLayout layout = (SwipeLayout) SeriesFragment.this.lv.getChildAt(position - SeriesFragment.this.lv.getFirstVisiblePosition());
                layout.open(true);
            }

        });

        SeriesFragment.this.estimatedBias.setText(String.valueOf(SeriesFragment.this.getBias(SeriesFragment.measurements)) + " " + getResources().getString(R.string.decibels));

    }

    /**
     * Averages noise minus reference across all rows, using the first token of each value, and
     * rounds to one decimal; a null or empty list gives 0. For example, rows (62.4, 60.0) and
     * (71.0, 70.2) sum to 133.4 and 130.2, and the difference of 3.2 divided by 2 gives 1.6.
     */
    public float getBias(ArrayList<HashMap<String, String>> measurements) {
        float bias = 0f;
        if (measurements != null && measurements.size() > 0) {
            float noise = 0f;
            float reference = 0f;
            for (Map<String, String> map : measurements) {
                String[] noiseString = map.get("noise").split(" ");
                noise += Float.valueOf(noiseString[0]);
                String[] referenceString = map.get("reference").split(" ");
                reference += Float.valueOf(referenceString[0]);
            }
            bias = (noise - reference) / measurements.size();
            bias = NumberUtils.round(bias, 1);
        }
        return bias;
    }

    public void fillCalibrationMeasurements(){
        // Loads the history only with storage permission; otherwise it requests the permission,
        // and the callback loads the history on a grant.
        if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            fillHistoryCalibration();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            fillHistoryCalibration();
        }
    }
}
